/*
 * A picker for choosing several images from device storage and returning them to the caller. Each
 * time the screen starts, the storage state and read permission are checked, and queryImage then
 * runs on an IO thread. It reads every image row from the media store, newest first, and builds
 * the full path list and one album entry for each folder. The grid then shows all images, and the
 * folder popup lists the albums; choosing an album reloads the grid from that folder. Selection
 * changes arrive through EventBus and update the title and confirm button. Confirm writes the
 * chosen images into the cache and returns their paths as "imageUrl".
 */
package ak.im.ui.activity;

import image.compress.core.ImageLoader;

import ak.event.ImageSelectEvent;
import ak.rx.BaseObserver;
import app.im.R;
import app.im.module.ImageDirInfo;
import app.im.module.PhotoModel;
import app.im.ui.view.ImageDirPopup;
import app.im.ui.view.PictureGridAdapter;
import app.utils.AppUtils;
import app.utils.BitmapUtils;
import app.utils.ConvertUtils;
import app.utils.FileUtils;
import app.utils.Logger;
import app.utils.PhoneNumberUtils;
import ak.view.ViewWrapper;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore.Images.Media;
import android.support.v4.view.animation.FastOutLinearInInterpolator;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;


import de.greenrobot.event.EventBus;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Description: show the pictures
 *
 */
public class ImageGridViewActivity extends SwipeBackActivity implements ImageDirPopup.DirSelectedListener {

    private GridView gridView;
    /**
     * After queryImage this holds full paths from the media store; after selected() it holds bare
     * file names from one folder.
     */
    private List<String> imagePaths = new ArrayList<String>();
    private PictureGridAdapter adapter;
    /**
     * Folders already counted during a query; it is set to null once the query finishes.
     */
    private HashSet<String> dirPaths = new HashSet<String>();
    private List<ImageDirInfo> albums = new ArrayList<ImageDirInfo>();
    /**
     * Largest image count seen in a single folder, used to choose imageDir.
     */
    private int maxImageCount;
    private TextView totalCountView;
    /**
     * Folder with the most images after a query, or the album picked last. It stays null when no
     * folder counted an image, and refreshGrid then shows a toast instead of a grid.
     */
    private File imageDir;
    /**
     * Title shown when nothing is selected; it starts as the "recent" label and changes when an
     * album is chosen.
     */
    protected String currentAlbumName;
    private TextView titleView;
    private TextView rightButton;
    private int screenHeight;
    private Button confirmButton;
    private TextView chooseDirView;
    private RelativeLayout bottomLayout;
    /**
     * Created only after a query finishes, so the bottom bar ignores taps until then.
     */
    private ImageDirPopup popupWindow;
    private View titleBackButton;
    /**
     * When this is "select_a_qr_code_img", the preview button is hidden and confirm accepts only
     * one image.
     */
    private String purpose;
    private ProgressDialog progressDialog;

    /**
     * Shows all queried pictures in the grid
     */
    private void refreshGrid() {
        if (imageDir == null) {
            getIBaseActivity().showToast(R.string.no_picture);
            return;
        }
        // Here the list holds full paths and the directory argument is null, while selected()
        // passes bare names together with the folder path.
        adapter = new PictureGridAdapter(getApplicationContext(), imagePaths,
                R.layout.grid_item, null,true);
        gridView.setAdapter(adapter);
        // Shows the sum of the per-folder counts, which comes from listing each folder and can
        // differ from the number of media store rows in the grid.
        totalCountView.setText(getString(R.string.x_counts, totalImageCount));
    }


    private void initPopupWindow() {
        // The popup is 70% of the screen height, for example 1344 px on a 1920 px screen.
        popupWindow = new ImageDirPopup(LayoutParams.MATCH_PARENT, (int) (screenHeight * 0.7),
                albums, LayoutInflater.from(getApplicationContext()).inflate(R.layout.popupwindow_list_layout, null));
        popupWindow.setOnImageDirSelected(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Requested before super.onCreate and setContentView, because window features must be set
        // before content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_imagegridview);
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        screenHeight = outMetrics.heightPixels;
        Intent intent = getIntent();

        if (intent != null)
            purpose = intent.getStringExtra("purpose");

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(getString(R.string.load_group_ing));
        currentAlbumName = getString(R.string.picture_recently);
        // Registration here is paired with unregister in onDestroy, so EventBus events reach this
        // screen for its whole lifetime.
        register();
        findViews();
        setListeners();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so the permission check repeats each time the screen becomes
        // visible; the image query runs again only while no grid is shown.
        checkStoragePermission();
    }

    /**
     * findView By Id
     */
    private void findViews() {
        titleBackButton = findViewById(R.id.title_back_btn);
        titleView = (TextView) findViewById(R.id.image_tv_title_lh);

        rightButton = (TextView) findViewById(R.id.image_btn_right_lh);
        confirmButton = (Button)findViewById(R.id.button_confirm);

        gridView = (GridView) findViewById(R.id.image_grid_view);
        // pop window
        chooseDirView = (TextView) findViewById(R.id.textview_choose_dir);
        // count
        totalCountView = (TextView) findViewById(R.id.textview_total_count);
        // bottom bar
        bottomLayout = (RelativeLayout) findViewById(R.id.layout_bottom);
        if("select_a_qr_code_img".equals(purpose)){
            rightButton.setVisibility(View.GONE);
        }
    }

    /**
     * setListener
     */
    private void setListeners() {
        titleBackButton.setOnClickListener(v -> finish());

        rightButton.setOnClickListener(v -> {

            // The adapter does not exist until the first query has filled the grid.
            if (adapter == null) {
                getIBaseActivity().showToast(R.string.choose_and_picture_preview);
                return;
            }
            ArrayList<String> imageSelectedPaths = adapter.getSelectedImagePathList();
            if (imageSelectedPaths.size() == 0) {
                getIBaseActivity().showToast(R.string.choose_and_picture_preview);
                return;
            } else {
                Intent intent = new Intent(ImageGridViewActivity.this, ImageSelectPreviewActivity.class);
                intent.putStringArrayListExtra("photodata", imageSelectedPaths);
                // Request code 17 is the one onActivityResult forwards back to the caller.
                startActivityForResult(intent, 17);
            }
        });
        // Confirm stays disabled until updateSelection sees at least one selected image.
        confirmButton.setEnabled(false);
        confirmButton.setOnClickListener(v -> {
            if("select_a_qr_code_img".equals(purpose)){
                if(adapter.getSelectedImagePathList().size()>1){
                    if(progressDialog!=null&&progressDialog.isShowing()){
                        progressDialog.dismiss();
                    }
                    showToast(getString(R.string.only_a_qr_img_for_scan));
                    return;
                }
            }
            // The dialog is dismissed by finish in onNext or by onDestroy.
            progressDialog.show();
            Observable.create((ObservableOnSubscribe<ArrayList<String>>) emitter -> {

                ArrayList<String> thumbPaths = new ArrayList<>();
                for (String path : adapter.getSelectedImagePathList()) {
                    File sourceFile = new File(path);
                    try {
                        if (BitmapUtils.isGifImage(sourceFile)) {
                            // GIF files are copied unchanged rather than passed through
                            // ImageLoader. The running result count goes into the name so that
                            // equal file names from different folders do not collide, for example
                            // small_0_a.gif and small_1_a.gif.
                            String smallFilePath = FileUtils.getGlobalCachePath() + "small_" + thumbPaths.size() + "_" + sourceFile.getName();
                            try {
                                FileUtils.copyFile(sourceFile, smallFilePath);
                                thumbPaths.add(smallFilePath);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // If the copy fails, the original GIF path is returned in its
                                // place.
                                thumbPaths.add(path);
                            }
                        }else {
                        	
                        	// Other images go through ImageLoader, which returns a list of files;
                        	// only the first entry is used.
                        	File smallFile = ImageLoader.with(ImageGridViewActivity.this).load(sourceFile).get().get(0);

	                        String smallFilePath = FileUtils.getGlobalCachePath() + "small_" + thumbPaths.size() + "_" + sourceFile.getName();
                            try {
                                FileUtils.copyFile(smallFile, smallFilePath);
                                thumbPaths.add(smallFilePath);
                            } catch (Exception e) {
                                // A failed copy leaves this image out of the result.
                                e.printStackTrace();
                            }

	                        AppUtils.generateAKImageThumb(smallFilePath);
                        }
                    } catch (Exception e) {
                        // Any other failure skips only this image, so the result can be shorter
                        // than the selection.
                        e.printStackTrace();
                    }
                }
                
                // A single emission carries all paths after every image has been handled, and
                // onNext then returns them on the main thread.
                emitter.onNext(thumbPaths);
                emitter.onComplete();
            })
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new BaseObserver<ArrayList<String>>() {
                        @Override
                        public void onNext(ArrayList<String> thumbPaths) {
                            Intent intent = new Intent();
                            intent.putStringArrayListExtra("imageUrl", thumbPaths);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        }

                        @Override
                        public void onError(Throwable e) {

                        }

                        @Override
                        public void onComplete() {

                        }
                    });
        });
        bottomLayout.setOnClickListener(v -> {
            if (popupWindow == null) {
                return;
            }
            // The popup opens below the bottom bar with its own animation style.
            popupWindow.setAnimationStyle(R.anim.anim_popup_dir);
            popupWindow.showAsDropDown(bottomLayout, 0, 0);
        });

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing here closes a progress dialog that is still showing when the screen is
        // destroyed.
        progressDialog.dismiss();
        unregister();
    }

    private void checkStoragePermission() {
        // Without mounted external storage, the screen shows a toast and skips both the permission
        // request and the query.
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)){
            getIBaseActivity().showToast(R.string.no_find_storge);
            return;
        }
        // queryImage runs only after read access is granted; a denial is passed to
        // AppUtils.handleStorageDenied.
        getIBaseActivity().getRxPermissions().request(Manifest.permission.READ_EXTERNAL_STORAGE).subscribe(granted -> {
            if (granted) {
                queryImage();
            } else {
                AppUtils.handleStorageDenied(getIBaseActivity());
            }
        });
    }


    /**
     * Queries the images in external storage and groups them by folder
     */
    public void queryImage() {
        // A grid already shown keeps its images and selection when the screen starts again.
        if (adapter != null) {
            return;
        }
        // Any open alert is closed before the loading dialog appears, and onNext or onError
        // dismisses that dialog.
        getIBaseActivity().dismissAlertDialog();
        getIBaseActivity().showPGDialog(null,getString(R.string.loading_image));
        // Fresh collections and zeroed counters make each query start from scratch. The work
        // thread fills these fields, and onNext reads them on the main thread only after the
        // emission.
        imagePaths = new ArrayList<String>();
        dirPaths = new HashSet<String>();
        albums = new ArrayList<ImageDirInfo>();
        totalImageCount = 0;
        maxImageCount = 0;
        imageDir = null;
        Observable.create((ObservableOnSubscribe<Boolean>) e -> {
        	long st = System.currentTimeMillis();
            Uri imageUri = Media.EXTERNAL_CONTENT_URI;
            ContentResolver resolver = getContentResolver();
            // Rows whose MIME type starts with "image/" come newest first, so the first path seen
            // in each folder is that folder's newest image.
            Cursor cursor = resolver.query(imageUri, null,
                    Media.MIME_TYPE + " like ? ",
                    new String[]{"image/%"},
                    Media.DATE_ADDED + " DESC");
            Logger.i("ImageGridViewActivity", "query consume time:"+(System.currentTimeMillis()-st));
            // A null cursor returns without emitting, so onNext does not run for this query.
            if (cursor == null) {
                return;
            }
            String firstImagePath = null;
            try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor
                        .getColumnIndex(Media.DATA));
                    File child = new File(path);
                // Rows that point to files which no longer exist are skipped.
                if (!child.exists()) continue;
                boolean hasImage = firstImagePath != null;
                if (!hasImage)
                    firstImagePath = path;
                File parentFile = child.getParentFile();
                if (parentFile == null)
                    continue;
                // Every existing image goes into the grid list, while the folder check below only
                // stops a folder from being counted twice.
                imagePaths.add(path);
                String dirPath = parentFile.getAbsolutePath();
                String folderName = parentFile.getName();
                // dirPaths keeps each folder from being scanned more than once
                if (dirPaths.contains(dirPath)) {
                    continue;
                } else {
                    dirPaths.add(dirPath);
                }
                // File.list returns null when the path is not a readable directory, and such
                // folders get no album entry.
                if (parentFile.list() == null) continue;
                int picSize = parentFile.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        if (BitmapUtils.isImage(dir.getAbsolutePath()+ File.separator +filename))
                            return true;
                        return false;
                    }
                }).length;
                // The folder count comes from listing the folder with BitmapUtils.isImage, not
                // from the media store rows.
                totalImageCount += picSize;

                ImageDirInfo imageDirInfo = new ImageDirInfo();
                imageDirInfo.setDir(dirPath);
                imageDirInfo.setName(folderName);
                // Because of the sort order, this is the folder's newest image.
                imageDirInfo.setFirstImagePath(path);
                imageDirInfo.setCount(picSize);
                albums.add(imageDirInfo);

                // The comparison is strict, so on a tie the folder found first keeps imageDir;
                // with two folders of 10 images each, the first one wins.
                if (picSize > maxImageCount) {
                    maxImageCount = picSize;
                    imageDir = parentFile;
                }
            }
            } finally {
                cursor.close();
            }
            dirPaths = null;
            e.onNext(true);
            Logger.i("ImageGridViewActivity", "consume time:"+(System.currentTimeMillis()-st));
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<Boolean>() {
                    @Override
                    public void onNext(Boolean aBoolean) {
                        // The query only ever emits true, and onNext refreshes the grid before it
                        // builds the popup from the finished album list.
                        hasImages = aBoolean;
                        getIBaseActivity().dismissPGDialog();
                        refreshGrid();
                        initPopupWindow();
                    }

                    @Override
                    public void onError(Throwable e) {
                        getIBaseActivity().dismissPGDialog();
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
       
    }

    boolean hasImages;
    int totalImageCount = 0;

    @Override
    public void selected(ImageDirInfo folder) {


        // Folder names that look like phone numbers are shown masked in the title and in the
        // bottom label.
        if(PhoneNumberUtils.isImagePhoneNumber(folder.getName())){
            currentAlbumName = maskName(folder);
        }else {
            currentAlbumName = folder.getName();
        }
        titleView.setText(currentAlbumName);
        // Set on the main thread before the load starts, because onNext uses it to build the
        // adapter.
        imageDir = new File(folder.getDir());

        Observable.create((ObservableOnSubscribe<ImageDirInfo>) emitter -> {
            // Runs on an IO thread and replaces imagePaths with the bare file names of this
            // folder.
            imagePaths = getAlbum(folder.getDir());
            emitter.onNext(folder);
            emitter.onComplete();
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new BaseObserver<ImageDirInfo>() {
                    @Override
                    public void onNext(ImageDirInfo folder) {
                        // The new adapter gets the folder path and false, and it pairs those with
                        // the bare names in imagePaths.
                        adapter = new PictureGridAdapter(getApplicationContext(),
                                imagePaths,
                                R.layout.grid_item, imageDir.getAbsolutePath(),false);
                        gridView.setAdapter(adapter);
                        // Here the count is the length of this folder's list, unlike the summed
                        // total that refreshGrid shows.
                        totalCountView.setText(getString(R.string.x_counts, imagePaths.size()));
                        if (PhoneNumberUtils.isImagePhoneNumber(folder.getName())) {
                            chooseDirView.setText(maskName(folder));
                        } else {
                            chooseDirView.setText(folder.getName());
                        }
                        popupWindow.dismiss();
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }


    /**
     * Lists the names, not full paths, of the files in the folder that BitmapUtils.isImage
     * accepts. A missing folder or a failed listing gives an empty list, and the order is whatever
     * listFiles returns.
     */
    public List<String> getAlbum(String dirStr) {

        List<String> imagePaths = new ArrayList<String>();
        File dir = new File(dirStr);
        if (dir.exists()) {
            File[] files = dir.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    if (BitmapUtils.isImage(dir.getAbsolutePath()+ File.separator +filename))
                        return true;
                    return false;
                }
            });

            if (files != null) {
                for (File file : files) {
                    imagePaths.add(file.getName());
                }
            }
        }
        return imagePaths;
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 17) {
                // A confirmed preview result is passed on unchanged, and this screen closes with
                // it.
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }
    public void register(){

        EventBus.getDefault().register(this);
    }
    public void unregister(){
        EventBus.getDefault().unregister(this);
    }
    /**
     * The preview screen posts its photo models. The checked ones rebuild the adapter's selection
     * from their original paths before the view refreshes.
     */
    public void onEventMainThread(final ImageSelectEvent event){

        ArrayList<PhotoModel> myList= event.photoModels;
        ArrayList<String> imageSelectedPaths = new ArrayList<>();
        for (int i = 0;i< myList.size(); i++) {
            if (myList.get(i).isChecked()){
                imageSelectedPaths.add(myList.get(i).getOriginalPath());
            }
        }
        adapter.setmSelectedImage(imageSelectedPaths);
        adapter.notifyDataSetChanged();
        updateSelection();
    };

    private void updateSelection() {
        if (adapter == null) {
            Logger.w("ImageGridViewActivity", "adapter is null");
            return;
        }
        ArrayList<String> imageSelectedPaths = adapter.getSelectedImagePathList();
        if (imageSelectedPaths == null) {
            Logger.w("ImageGridViewActivity", "ic_select_selected is null");
            return;
        }
        // The title shows the selection count, for example the "before" text, 3, then the "after"
        // text; with no selection it goes back to the album name.
        int size = imageSelectedPaths.size();
        if (imageSelectedPaths.size() == 0) {
            titleView.setText(currentAlbumName);
            confirmButton.setEnabled(false);
            hideConfirmButton();
        } else {
            titleView.setText(getString(R.string.choose_picture_count_before) + size + getString(R.string.choose_picture_count_after));
            confirmButton.setVisibility(View.VISIBLE);
            confirmButton.setEnabled(true);
            showConfirmButton();
        }
    }

    /**
     * Posted by the grid adapter when an item is tapped, so that the title and the button follow
     * the new selection.
     */
    public void onEventMainThread(final PictureGridAdapter.ClickEvent event){
        updateSelection();
    }

    private void showConfirmButton(){
        // The button grows only while it is collapsed, from 0 to 60 dp over 200 ms, and its label
        // appears when the animation ends.
        if(confirmButton.getWidth()<=0){
            ObjectAnimator objectAnimator = ObjectAnimator.ofInt(new ViewWrapper(confirmButton),"width",0, ConvertUtils.dip2px(60.0F));
            List<Animator> list = new ArrayList<>();
            list.add(objectAnimator);

            objectAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationStart(animation);
                    confirmButton.setText(getString(R.string.ensure));
                }

            });
            AnimatorSet set = new AnimatorSet();
            set.setDuration(200).playTogether(list);
            set.setInterpolator(new FastOutLinearInInterpolator());

            set.start();
        }
    }
    private void hideConfirmButton(){
        // The button shrinks from 60 dp to 0 while it still has a width, and its label is cleared
        // as the animation starts.
        if(confirmButton.getWidth()!=0){
            ObjectAnimator objectAnimator = ObjectAnimator.ofInt(new ViewWrapper(confirmButton),"width", ConvertUtils.dip2px(60.0F),0);
            List<Animator> list = new ArrayList<>();
            list.add(objectAnimator);
            objectAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    confirmButton.setText("");
                }
            });
            AnimatorSet set = new AnimatorSet();
            set.setDuration(200).playTogether(list);

            set.setInterpolator(new FastOutLinearInInterpolator());
            set.start();
        }
    }

	// Masks the middle of a folder name that looks like a phone number
	private String maskName(ImageDirInfo folder) {
		String name;
		if(folder.getName()==null)
			name=null;
		else {
			int count = folder.getName().length();
			// Keeps the first third of the name and its last two characters and puts four
			// asterisks between them; for "12345678901" this gives "123****01".
			int start = count/3;
			name = folder.getName().substring(0,start)+"****"+folder.getName().substring(count-2);
		}
		return name;
	}

}
