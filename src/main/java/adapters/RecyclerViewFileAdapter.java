/*
 * Binds a RecyclerView of image and voice files, with view type 0 inflating the image layout and
 * view type 1 the voice layout. ViewHolder looks up the child views once per holder.
 * onBindViewHolder shows the local copy under filesDir/files/GUID when it exists. Otherwise it
 * resets the cell to a loading state and calls asyncLoadFile, which downloads and saves the file,
 * and then updates the holder only if the holder still shows the same file. Edit mode and the
 * filesToDelete positions work as check-mark state that callers read through the getters.
 */
package adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class RecyclerViewFileAdapter extends RecyclerView.Adapter<RecyclerViewFileAdapter.ViewHolder> {

    LayoutInflater inflater;
    ArrayList<CMFile> fileList;
    Context context;

    boolean editing;
    ArrayList<Integer> filesToDelete;

    public RecyclerViewFileAdapter(ArrayList<CMFile> fileList, Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.fileList = fileList;

        editing = false;
        filesToDelete = new ArrayList<>();
    }

    @Override
    public RecyclerViewFileAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // getItemViewType returns only 0 or 1. Any other value would leave v null, which the
        // RecyclerView.ViewHolder constructor rejects.
        View v = null;
        switch (viewType){
            case 0:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.file_image, viewGroup, false);
                break;

            case 1:
                v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.file_voice, viewGroup, false);
                break;
        }
        return new ViewHolder(v);
    }

    /**
     * Looks each child view up once per holder. An id that is missing from the inflated layout
     * leaves its field null; bind code touches layoutContent and tv only for voice cells.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView iv;
        private ProgressBar pb;
        private RelativeLayout layoutContent;
        private TextView tv;
        private ImageView imageCircle;

        public ViewHolder(View itemView) {
            super(itemView);
            iv = (ImageView) itemView.findViewById(R.id.image);
            pb = (ProgressBar) itemView.findViewById(R.id.progress_bar);
            layoutContent = (RelativeLayout) itemView.findViewById(R.id.layout_content);
            tv = (TextView) itemView.findViewById(R.id.text_date);
            imageCircle = (ImageView) itemView.findViewById(R.id.image_check);
        }
    }

    @Override
    public int getItemCount() {
        return fileList.size();
    }

    // 0: image, 1: voice
    @Override
    public int getItemViewType(int position) {
        // Any type other than 0 is treated as voice, which matches the two cases in
        // onCreateViewHolder.
        return (fileList.get(position).getType() == 0) ? 0 : 1;
    }

    @Override
    public void onBindViewHolder(RecyclerViewFileAdapter.ViewHolder viewHolder, int position) {

        CMFile cmFile = fileList.get(position);
        File dir = new File(context.getFilesDir(), "files");
        // The storage layout is the same as in the grid adapter: files/GUID for the original and
        // files/GUIDpreview for the image preview.
        dir.mkdirs();
        final File file = new File(dir, cmFile.getGuid());

        if (cmFile.getType() == 0) {
            final File filePreview = new File(dir, cmFile.getGuid() + "preview");

            if (file.exists()) {
                if (!filePreview.exists()) {
                    // The preview is created and decoded synchronously during binding when only
                    // the original is on disk.
                    Functions.createPreview(cmFile, context);
                }
                Bitmap bm = BitmapFactory.decodeFile(filePreview.getAbsolutePath());
                viewHolder.iv.setImageBitmap(bm);
                viewHolder.pb.setVisibility(View.GONE);
            } else {
                // A recycled holder still shows its earlier file, so the cell is cleared to its
                // spinner. Image loads need only filePreview and voice loads only file;
                // asyncLoadFile ignores the null one.
                viewHolder.iv.setImageBitmap(null);
                viewHolder.pb.setVisibility(View.VISIBLE);
                asyncLoadFile(0, viewHolder, cmFile, filePreview, null);
            }
        } else {
            // The typeface is set on every voice bind, whether or not the file is present.
            viewHolder.tv.setTypeface(Fonts.getInstance(context).getRegularFont());

            if (file.exists()) {
                viewHolder.iv.setImageResource(R.drawable.voice_cover);
                viewHolder.layoutContent.setVisibility(View.VISIBLE);
                viewHolder.pb.setVisibility(View.GONE);

                DateFormat sdf = SimpleDateFormat.getDateTimeInstance();
                viewHolder.tv.setText(sdf.format(new Date(cmFile.getDateOfCreate())));
            } else {
                // A voice cell that is still loading has its cover and its date block hidden, so a
                // recycled holder shows only the spinner.
                viewHolder.iv.setImageDrawable(null);
                viewHolder.layoutContent.setVisibility(View.GONE);
                viewHolder.pb.setVisibility(View.VISIBLE);
                asyncLoadFile(1, viewHolder, cmFile, null, file);
            }
        }

        if (editing) {
            viewHolder.imageCircle.setVisibility(View.VISIBLE);
            // contains autoboxes position, and the comparison matches the Integers that
            // changeState stores.
            viewHolder.imageCircle.setImageResource(filesToDelete.contains(position) ? R.drawable.file_checked : R.drawable.file_unchecked);
        }
    }


    public void edit() {
        editing = true;
        notifyDataSetChanged();
    }

    public boolean isEditing() {
        return editing;
    }

    /**
     * Toggles position in the deletion set. Integer.valueOf makes remove work by value: with [2]
     * stored, changeState(2) removes the 2, while remove(int 2) would look for index 2.
     */
    public void changeState(int position) {
        if (filesToDelete.contains(position))
            filesToDelete.remove(Integer.valueOf(position));
        else
            filesToDelete.add(Integer.valueOf(position));

        notifyDataSetChanged();
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Integer> getFilesToDelete() {
        return filesToDelete;
    }

    public int getFilesToDeleteCount() {
        return filesToDelete.size();
    }

    /**
     * type picks the accepted MIME types and which File is written. The callback updates the
     * holder it was given only while that holder still shows cmFile; a holder rebound to another
     * file meanwhile is left to that file's own bind.
     */
    private void asyncLoadFile(final int type, final ViewHolder viewholder, final CMFile cmFile, final File filePreview, final File file) {
        final AsyncHttpClient client = new AsyncHttpClient();

        // Starts as an empty array; only type 0 or type 1 fill in accepted MIME types.
        String[] allowedTypes = new String[0];
        switch (type){
            case 0:
                allowedTypes = new String[]{"image/jpeg", "image/jpg", "image/png", "audio/aac", "audio/mpeg"};
                break;
            case 1:
                allowedTypes = new String[]{"image/jpeg", "audio/aac", "audio/mpeg"};
                break;
        }

        // Plain concatenation, so getPath has to end with a separator.
        String path = cmFile.getPath() + cmFile.getFileName();

        client.get(context, path, new BinaryHttpResponseHandler(allowedTypes) {
            @Override
            public void onSuccess(byte[] fileData) {
                switch (type){
                    case 0:
                        // The bytes are decoded, saved in full under the GUID and turned into a
                        // preview. The preview file is then decoded and shown.
                        Bitmap bitmap = BitmapFactory.decodeByteArray(fileData, 0, fileData.length);

                        ImageHelper.saveFileFromBitmap(bitmap, cmFile.getGuid(), RecyclerViewFileAdapter.this.context);
                        Functions.createPreview(cmFile, RecyclerViewFileAdapter.this.context);
                        bitmap = BitmapFactory.decodeFile(filePreview.getAbsolutePath());

                        // Example: a holder bound at position 3 is scrolled away and rebound at
                        // position 10. When the download for the file at position 3 finishes, 10
                        // differs from indexOf(cmFile)=3, so the holder is left alone. indexOf
                        // relies on CMFile's equals.
                        if (viewholder.getAdapterPosition() == fileList.indexOf(cmFile)) {
                            viewholder.iv.setImageBitmap(bitmap);
                            viewholder.pb.setVisibility(View.GONE);
                        }
                        break;

                    case 1:
                        try {
                            // Raw bytes go to the GUID file; on IOException the stream is closed,
                            // the partial file removed and the holder stays in its loading state.
                            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
                            try {
                                bos.write(fileData);
                                bos.flush();
                            } finally {
                                bos.close();
                            }

                            if (viewholder.getAdapterPosition() == fileList.indexOf(cmFile)) {
                                viewholder.iv.setImageResource(R.drawable.voice_cover);
                                viewholder.layoutContent.setVisibility(View.VISIBLE);
                                viewholder.pb.setVisibility(View.GONE);

                                DateFormat sdf = SimpleDateFormat.getDateTimeInstance();
                                viewholder.tv.setText(sdf.format(new Date(cmFile.getDateOfCreate())));
                            }
                        } catch (IOException e) {
                            // The partial file is removed, so the next bind finds no local copy
                            // and downloads again.
                            file.delete();
                            e.printStackTrace();
                        }
                        break;
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                // Failures reach only the superclass, so the holder keeps its spinner until it is
                // bound again.
                super.onFailure(statusCode, headers, binaryData, error);
            }
        });
    }
}
