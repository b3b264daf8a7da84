/*
 * Manages the product preview thumbnail and a pop-up gallery dialog over one shared list of image
 * URIs that mixes online image addresses with up to ten camera photos stored on external storage.
 * The constructor scans the photo folder, appends any existing photo files to the caller's list
 * and records which of the ten slot files are taken. getUnassignedPhotoUri hands out the first
 * free slot for a new capture, and updatePhotosWithNewUri claims that slot once the picture
 * exists. initPreview builds the dialog once and wires the thumbnail to open it. Inside the
 * dialog, images are cycled through loadImageFromPreviewUrls and local photos can be deleted,
 * which keeps imageCount, currentImage, the list and the slot map in step.
 */
package com.garvotix.android.activities.product;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.callback.BitmapAjaxCallback;
import com.garvotix.android.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

class Preview {

    public static final int TAKE_PICTURE = 0;
    public static final int MAX_ONLINE_PREVIEW = 5;
    /**
     * Number of photo slot files per product, probed with suffixes _00 through _09; above 10,
     * names like _010 would sort before _09 in getUnassignedPhotoUri.
     */
    public static final int MAX_USER_PHOTOS = 10;

    /**
     * Target width in pixels passed to AQuery for remote images, so they are downsampled when
     * decoded.
     */
    private int IMAGE_SIZE = 100;

    private Uri currentPhotoUri;

    private Dialog dialog;

    private ImageView previewImage, enlargedPreview, confirmDeletePhoto;

    private int imageCount = 0; // total image
    /**
     * Index into uris of the image shown; the next button wraps it to 0 past the end, and deletion
     * clamps it to the new last index.
     */
    private int currentImage = 0; // current selected image

    private AQuery aquery; // for UI. Image loading
    private Context context; // context of application

    /**
     * Keys are the ten slot file URIs; true means a photo file occupies that slot.
     */
    private HashMap<Uri, Boolean> photoUris = new HashMap<Uri, Boolean>(); // current photo saved in SD card, and modified

    /**
     * Set when the user taps the camera button in the dialog, just before the dialog is dismissed;
     * it is only read and reset through the accessors.
     */
    private boolean isInitTakePic = false;

    /**
     * The same list object the caller passed in, so appends and removals here are visible to the
     * caller.
     */
    private ArrayList<Uri> uris; // preview images uri, online and saved on SD card
    private AnimationDrawable throbberAnim;
    private TextView enlargedPreviewCount;
    private ImageView throbberView;

    // ////////////////////////////////////////////////////////////////////////////////
    public Preview(Context context, String eanInputID, AQuery aq, ArrayList<Uri> uris, ImageView preview) {
        super();

        this.context = context;
        this.aquery = aq;
        this.previewImage = preview;
        this.uris = uris;

        // Creates the photo folder up front so later captures into slot files have a directory to
        // land in.
        File folder = new File(Environment.getExternalStorageDirectory() + "/Garvotix/");
        if (!folder.exists()) {
            folder.mkdirs();
        }

        // Probes each slot file: for example, eanInputID 123 and num 4 give 123_04.jpg. Existing
        // files are appended after the URIs already in the list, and every slot gets a photoUris
        // entry whether it is present or not.
        for (int num = 0; num < MAX_USER_PHOTOS; num++) {
            File file = new File(folder, eanInputID + "_0" + String.valueOf(num) + ".jpg");
            Uri fileUri = Uri.fromFile(file);
            if (file.exists()) {
                photoUris.put(fileUri, true);
                uris.add(fileUri);
            } else {
                photoUris.put(fileUri, false);
            }
        }
        // Counts online and local images together.
        imageCount = uris.size();
    }

    // //////////////////////////////////////////////////////////////////////////////////
    public ArrayList<Uri> getUris() {
        return uris;
    }

    public int getCurrentImage() {
        return currentImage;
    }

    // //////////////////////////////////////////////////////////////////////////////////
    void initPreview(final int pos) {
        // Recounted because the list may have grown or shrunk since the last call.
        imageCount = uris.size();
        if (imageCount > 0) {
            // The dialog and its views are created once and reused on later calls.
            if (dialog == null) {
                buildPreviewDialog();
            }

            // Passing false updates only the images, not the dialog counter or the delete button.
            loadImageFromPreviewUrls(pos, false);

            previewImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.show();
                }
            });
        } else {
            // With nothing to show, a placeholder is set and the thumbnail stops opening the
            // dialog.
            previewImage.setImageResource(R.drawable.cool);
            previewImage.setClickable(false);
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////
    void loadImageFromPreviewUrls(int pos, boolean isDialogShowing) {
        // Local files are decoded from disk and can be deleted; anything else is fetched over the
        // network through AQuery's memory and file caches.
        Uri uri = uris.get(pos);

        if (uri.getScheme().contains("file")) {
            File file = new File(uri.getPath());

            // Reading a local photo needs external storage mounted; otherwise only a toast is
            // shown and the views keep their old images.
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                // load smaller version image to background and within dialog
                aquery.id(previewImage).image(file, 200);
                aquery.id(enlargedPreview).image(file, 200);


                if (isDialogShowing) {
                    // The counter is built from currentImage, not pos, so callers passing true
                    // must pass currentImage; for example, currentImage 1 of 3 shows 2/3.
                    enlargedPreviewCount.setText(String.valueOf(currentImage + 1) + "/" + String.valueOf(imageCount));
                    confirmDeletePhoto.setVisibility(View.VISIBLE);
                }
            } else {
                Toast.makeText(context, context.getString(R.string.sd_card_na), Toast.LENGTH_LONG).show();
            }

        } else {
            if (isDialogShowing) {
                // Delete is hidden for remote images, since only local photo files are removable.
                confirmDeletePhoto.setVisibility(View.GONE);

                //Load throbber
                throbberView.setBackgroundResource(R.drawable.frame1);
                // The throbber's frame animation runs until the enlarged image's callback hides
                // it.
                throbberAnim = (AnimationDrawable) throbberView.getBackground();
                throbberAnim.start();
                throbberView.setVisibility(View.VISIBLE);

                aquery.id(enlargedPreview).image(uris.get(pos).toString(), true, true, IMAGE_SIZE, 0, new BitmapAjaxCallback() {
                    @Override
                    protected void callback(String url, ImageView iv, Bitmap bm, AjaxStatus status) {
                        // Calling super first lets the bitmap be placed into the image view before
                        // the throbber is stopped.
                        super.callback(url, iv, bm, status);

                        throbberView.setVisibility(View.GONE);
                        throbberAnim.stop();

                        if (enlargedPreviewCount != null) {
                            enlargedPreviewCount.setText(String.valueOf(currentImage + 1) + "/" + String.valueOf(imageCount));
                        }

                    }
                });
                // The thumbnail follows the dialog, so both show the same image.
                aquery.id(previewImage).image(uris.get(pos).toString(), true, true, IMAGE_SIZE, 0);
                enlargedPreviewCount.setText(String.valueOf(currentImage + 1) + "/" + String.valueOf(imageCount));
            } else {
                // With the dialog hidden, both views load without a throbber or counter update.
                aquery.id(previewImage).image(uris.get(pos).toString(), true, true, IMAGE_SIZE, 0);
                aquery.id(enlargedPreview).image(uris.get(pos).toString(), true, true, IMAGE_SIZE, 0);
            }
        }
    }

    // //////////////////////////////////////////////////////////////////////////////////
    public Uri getUnassignedPhotoUri() {
        Uri fileUri = null;
        // picking the earliest take picture from camera
        TreeSet<Uri> treeSet = new TreeSet<Uri>(photoUris.keySet());
        for (Uri uri : treeSet) {
            if (!photoUris.get(uri)) {
                fileUri = uri;
                break;
            }
        }

        return fileUri;
    }

    // //////////////////////////////////////////////////////////////////////////////////
    public Dialog getDialog() {
        return dialog;
    }

    // //////////////////////////////////////////////////////////////////////////////////
    public boolean isInitTakePic() {
        return isInitTakePic;
    }

    // //////////////////////////////////////////////////////////////////////////////////
    public void setInitTakePic(boolean takePic) {
        isInitTakePic = takePic;
    }

    // //////////////////////////////////////////////////////////////////////////////////
    public void setCurrentPhotoUri(Uri uri) {
        currentPhotoUri = uri;
    }

    // //////////////////////////////////////////////////////////////////////////////////
    public Uri getCurrentPhotoUri() {
        return currentPhotoUri;
    }

    // //////////////////////////////////////////////////////////////////////////////////
    public void refreshCurrentUri() {
        // Tells content observers that the file at currentPhotoUri changed; currentPhotoUri must
        // have been set first.
        context.getContentResolver().notifyChange(currentPhotoUri, null);
    }

    // //////////////////////////////////////////////////////////////////////////////////
    public void updatePhotosWithNewUri() {
        // Claims the slot so getUnassignedPhotoUri skips it, appends the photo at the end of the
        // list and makes it current; for example, with 4 images the new one becomes index 4 of 5.
        photoUris.put(currentPhotoUri, true);
        uris.add(currentPhotoUri);
        imageCount = uris.size();
        currentImage = uris.size() - 1;
    }

    // //////////////////////////////////////////////////////////////////////////////////
    void buildPreviewDialog() {
        dialog = new Dialog(context);
        // The no-title feature has to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);

        LayoutInflater factory = LayoutInflater.from(context);
        final View v = factory.inflate(R.layout.product_dashboard_preview_dialog, null);
        dialog.setContentView(v);

        enlargedPreview = (ImageView) v.findViewById(R.id.product_dashboard_dialog_preview_image);
        // Tapping the enlarged image closes the dialog.
        enlargedPreview.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        enlargedPreviewCount = (TextView) v.findViewById(R.id.product_dashboard_dialog_counter);
        // Initial counter; later loads with isDialogShowing true keep it current.
        enlargedPreviewCount.setText(String.valueOf(currentImage + 1) + "/" + String.valueOf(imageCount));

        // take a photo
        ImageView takePic = (ImageView) v.findViewById(R.id.product_dashboard_dialog_take_pic);
        takePic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only records the request and closes the dialog; starting the camera is left to
                // whoever reads isInitTakePic.
                isInitTakePic = true;
                dialog.dismiss();
            }
        });

        // next image
        ImageView nextPic = (ImageView) v.findViewById(R.id.product_dashboard_dialog_nextpic);
        nextPic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Wraps around: with 3 images, index 2 advances to 3, which exceeds 2, so it
                // resets to 0.
                currentImage++;
                if (currentImage > imageCount - 1) {
                    currentImage = 0;
                }
                loadImageFromPreviewUrls(currentImage, true);
            }
        });


        throbberView = (ImageView) v.findViewById(R.id.product_dashboard_dialog_throbber);

        // confirm delete photo
        confirmDeletePhoto = (ImageView) v.findViewById(R.id.product_dashboard_dialog_confirm_delete);
        confirmDeletePhoto.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View vi1) {
                // The layout holds two containers, the normal controls and a delete confirmation
                // pane, which are swapped by visibility.
                final RelativeLayout dialogContainer1a = (RelativeLayout) v
                        .findViewById(R.id.product_dashboard_dialog_container1_a);
                final RelativeLayout dialogContainer1b = (RelativeLayout) v
                        .findViewById(R.id.product_dashboard_dialog_container1_b);
                dialogContainer1a.setVisibility(View.GONE);
                dialogContainer1b.setVisibility(View.VISIBLE);

                final Button deletePhoto = (Button) v.findViewById(R.id.product_dashboard_dialog_delete);
                final Button cancelDeletePhoto = (Button) v.findViewById(R.id.product_dashboard_dialog_cancel_delete);
                // These listeners are reattached on every confirm tap, replacing the previous
                // ones.
                deletePhoto.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v1) {
                        // Removes the current photo from disk and from the list, and frees its
                        // slot so a later capture can reuse the same file name.
                        Uri uri = uris.get(currentImage);
                        File photoDelete = new File(uri.getPath());
                        photoDelete.delete();
                        uris.remove(currentImage);
                        photoUris.put(uri, false);
                        imageCount--;

                        dialogContainer1a.setVisibility(View.VISIBLE);
                        dialogContainer1b.setVisibility(View.GONE);

                        if (!uris.isEmpty()) {
                            // Keeps the index in range after removal: deleting index 2 of 3 leaves
                            // imageCount 2, so currentImage drops to 1.
                            if (currentImage > imageCount - 1) {
                                currentImage = imageCount - 1;
                            }
                            loadImageFromPreviewUrls(currentImage, true);
                        } else {
                            // With no images left, initPreview(0) takes its empty branch and shows
                            // the placeholder.
                            dialog.dismiss();
                            initPreview(0);
                        }
                    }
                });

                cancelDeletePhoto.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v2) {
                        dialogContainer1a.setVisibility(View.VISIBLE);
                        dialogContainer1b.setVisibility(View.GONE);
                    }
                });

            }
        });

        // Sets the delete button for the image that is current when the dialog is built; uris must
        // not be empty here, which initPreview ensures.
        if (uris.get(currentImage).getScheme().contains("file")) {
            confirmDeletePhoto.setVisibility(View.VISIBLE);
        } else {
            confirmDeletePhoto.setVisibility(View.GONE);
        }
    }


}
