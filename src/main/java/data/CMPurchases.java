/*
 * Keeps purchase records in a map keyed by string. The map is loaded once from purchases.dc in the
 * app's files directory by Java deserialization and written back whole on request. getInstance
 * builds the single instance on its first call. Callers change the map returned by getPurchaseMap
 * and must call rewritePurchasesFile for the change to reach disk.
 */
package data;

import android.content.Context;

import inapp.Purchase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

public class CMPurchases {

    private static volatile CMPurchases localInstance = null;
    private HashMap<String, Purchase> purchaseMap;
    private static Context context;
    private File purchasesFile;

    public HashMap<String, Purchase> getPurchaseMap() {
        return purchaseMap;
    }

    public static CMPurchases getInstance(Context rcontext) {
        context = rcontext;
        // Only the first call builds the instance; the context from later calls is stored but not
        // used.
        if (localInstance == null) {
            synchronized (CMHistory.class) {
                localInstance = new CMPurchases(context);
            }
        }
        return localInstance;
    }

    CMPurchases(Context context) {
        purchasesFile = new File(context.getFilesDir(), "purchases.dc");
        initPurchaseMap();
    }

    private void initPurchaseMap() {
        purchaseMap = new HashMap<String, Purchase>();
        try {
            // With no file yet, opening it throws an IOException and the map stays empty.
            FileInputStream fileIn = new FileInputStream(purchasesFile.getAbsolutePath());
            ObjectInputStream in = new ObjectInputStream(fileIn);
            purchaseMap = (HashMap<String, Purchase>) in.readObject();
            in.close();
            fileIn.close();
        } catch (IOException i) {
            i.printStackTrace();
        } catch (ClassNotFoundException c) {
            c.printStackTrace();
        }
    }

    /**
     * Overwrites the file with the whole current map; any failure is printed and the in-memory map
     * stays as it is.
     */
    public void rewritePurchasesFile() {
        try {
            FileOutputStream fileOut =
                    new FileOutputStream(purchasesFile.getAbsolutePath());
            ObjectOutputStream out = new ObjectOutputStream(fileOut);
            out.writeObject(purchaseMap);
            out.close();
            fileOut.close();
        } catch (Exception i) {
            i.printStackTrace();
        }
    }
}
