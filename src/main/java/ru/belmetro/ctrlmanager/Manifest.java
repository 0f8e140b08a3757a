/*
 * Holds the app's cloud-to-device messaging permission name as a constant.
 */
package ru.belmetro.ctrlmanager;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "ru.belmetro.ctrlmanager.permission.C2D_MESSAGE";
    }
}
