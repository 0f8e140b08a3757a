/*
 * Builds grid cells for a list of files, each one either an image (type 0) or a voice recording
 * (any other type). Every cell looks for a local copy named by the file's GUID under
 * filesDir/files. If the copy exists it is shown at once; if not, it is downloaded from getPath
 * plus getFileName, saved, and the captured views are filled in from the download callback. edit()
 * turns on check marks, and changeState toggles grid positions in filesToDelete; callers read that
 * set through the two getters.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cylaro.CMFile;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import data.Fonts;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.Header;

import other.Functions;
import other.ImageHelper;

import ru.belmetro.ctrlmanager.R;

public class FileGridAdapter extends BaseAdapter {

    LayoutInflater inflater;
    /**
     * This is the caller's list, held by reference; positions in filesToDelete index into it.
     */
    ArrayList<CMFile> fileList;
    Context context;

    /**
     * edit() sets this flag, and nothing in this class sets it back to false.
     */
    boolean editing;
    /**
     * Stores grid positions as boxed Integers, not file objects. If fileList is reordered or
     * shrunk, the stored positions point at different files.
     */
    ArrayList<Integer> filesToDelete;

    public FileGridAdapter(ArrayList<CMFile> fileList, Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.fileList = fileList;

        editing = false;
        filesToDelete = new ArrayList<>();
    }

    @Override
    public int getCount() {
        return fileList.size();
    }

    @Override
    public Object getItem(int position) {
        return fileList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view;

        final CMFile cmFile = fileList.get(position);
        File dir = new File(context.getFilesDir(), "files");
        // mkdirs makes sure the folder exists before the exists() checks below; it does nothing
        // when the folder is already there.
        dir.mkdirs();
        final File file = new File(dir, cmFile.getGuid());

        // type 0: image, otherwise voice
        if (cmFile.getType() == 0) {
            // The preview sits next to the original under the GUID plus the suffix "preview".
            final File filePreview = new File(dir, cmFile.getGuid() + "preview");
            view = inflater.inflate(R.layout.file_image, parent, false);
            final ImageView iv = (ImageView)view.findViewById(R.id.image);
            final ProgressBar pb = (ProgressBar)view.findViewById(R.id.progress_bar);

            if (file.exists()) {
                // If the original exists but its preview does not, the preview is created on
                // demand. Both the creation and the decode run synchronously inside getView.
                if(!filePreview.exists()) {
                    Functions.createPreview(cmFile, context);
                }
                Bitmap bm = BitmapFactory.decodeFile(filePreview.getAbsolutePath());
                iv.setImageBitmap(bm);
                pb.setVisibility(View.GONE);
            } else {
                // Every getView call for a missing file starts its own request with a new client,
                // so a cell that is redrawn before its download finishes requests the file again.
                final AsyncHttpClient client = new AsyncHttpClient();
                // BinaryHttpResponseHandler passes a response whose content type is not in this
                // list to onFailure instead of onSuccess.
                String[] allowedTypes = new String[] {"image/jpeg", "image/jpg", "image/png", "audio/aac", "audio/mpeg"};

                // The URL is built by plain concatenation, so getPath has to end with a path
                // separator.
                String path = cmFile.getPath() + cmFile.getFileName();

                client.get(context, path, new BinaryHttpResponseHandler(allowedTypes) {
                    @Override
                    public void onSuccess(byte[] fileData) {
                        // The downloaded bytes are saved as a full image under the GUID, a preview
                        // is built from that image, and the preview is what gets shown. iv and pb
                        // are the views captured when this cell was created.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);

                        ImageHelper.saveFileFromBitmap(bitmap, cmFile.getGuid(), FileGridAdapter.this.context);
                        Functions.createPreview(cmFile, FileGridAdapter.this.context) ;
                        bitmap = BitmapFactory.decodeFile(filePreview.getAbsolutePath());

                        iv.setImageBitmap(bitmap);
                        pb.setVisibility(View.GONE);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                        // Failures only go to the superclass, so the cell keeps showing its
                        // progress bar.
                        super.onFailure(statusCode, headers, binaryData, error);
                    }
                });
            }
        } else {
            view = inflater.inflate(R.layout.file_voice, parent, false);

            final ImageView iv = (ImageView)view.findViewById(R.id.image);
            final RelativeLayout layoutContent = (RelativeLayout)view.findViewById(R.id.layout_content);
            final TextView tv = (TextView)view.findViewById(R.id.text_date);
            final ProgressBar pb = (ProgressBar)view.findViewById(R.id.progress_bar);

            tv.setTypeface(Fonts.getInstance(context).getRegularFont());

            // A voice file shows a fixed cover image, and the text gives the creation time
            // formatted with the locale's date-time format.
            if (file.exists()) {
                iv.setImageResource(R.drawable.voice_cover);
                layoutContent.setVisibility(View.VISIBLE);
                pb.setVisibility(View.GONE);

                DateFormat sdf = SimpleDateFormat.getDateTimeInstance();
                tv.setText(sdf.format(new Date(cmFile.getDateOfCreate())));
            } else {
                final AsyncHttpClient client = new AsyncHttpClient();
                // The voice download accepts fewer types than the image download; image/jpg and
                // image/png are missing here.
                String[] allowedTypes = new String[] {"image/jpeg", "audio/aac", "audio/mpeg"};

                String path = cmFile.getPath() + cmFile.getFileName();

                client.get(context, path, new BinaryHttpResponseHandler(allowedTypes) {
                    @Override
                    public void onSuccess(byte[] fileData) {
                        try {
                            // Voice data is written byte for byte under the GUID; on IOException
                            // the stream is closed, the partial file removed and the row stays in
                            // its loading state.
                            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                            try {
                                bos.write(fileData);
                                bos.flush();
                            } finally {
                                bos.close();
                            }

                            iv.setImageResource(R.drawable.voice_cover);
                            layoutContent.setVisibility(View.VISIBLE);
                            pb.setVisibility(View.GONE);

                            DateFormat sdf = SimpleDateFormat.getDateTimeInstance();
                            tv.setText(sdf.format(new Date(cmFile.getDateOfCreate())));
                        } catch (IOException e) {
                            file.delete();
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                        super.onFailure(statusCode, headers, binaryData, error);
                    }
                });
            }
        }

        // The check overlay is touched only in edit mode. Outside it, image_check keeps the
        // visibility set in the layout.
        if (editing) {
            ImageView imageCircle = (ImageView)view.findViewById(R.id.image_check);
            imageCircle.setVisibility(View.VISIBLE);

            // contains autoboxes the position and compares by equals, so it matches the Integer
            // values stored by changeState.
            imageCircle.setImageResource(filesToDelete.contains(position) ? R.drawable.file_checked : R.drawable.file_unchecked);
        }

        // The cell is tagged with its position, the same index that changeState expects.
        view.setTag(position);

        return view;
    }

    public void edit() {
        editing = true;
        notifyDataSetChanged();
    }

    public boolean isEditing() {
        return editing;
    }

    /**
     * Toggles position in or out of the deletion set. The remove call must use Integer.valueOf:
     * with [5] stored, changeState(5) removes the value 5, while remove(int 5) would remove by
     * index and throw IndexOutOfBoundsException.
     */
    public void changeState(int position) {
        if (filesToDelete.contains(position))
            filesToDelete.remove(Integer.valueOf(position));
        else
            filesToDelete.add(Integer.valueOf(position));

        notifyDataSetChanged();
    }

    /**
     * Returns the adapter's own list, so changes made by the caller affect which check marks are
     * drawn.
     */
    public ArrayList<Integer> getFilesToDelete() {
        return filesToDelete;
    }

    public int getFilesToDeleteCount() {
        return filesToDelete.size();
    }
}
