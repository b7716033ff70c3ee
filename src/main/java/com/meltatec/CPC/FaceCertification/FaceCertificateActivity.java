/*
 * Runs a face-certification capture screen. Once storage permissions are granted it shows a camera
 * preview. A first tap takes a photo, a second tap scales it and checks with Android's
 * FaceDetector that exactly one face is present, and then the user may retake or upload. The
 * photoReady flag switches the take button between capturing and checking, while the static
 * ApiClient fields photoTaken, photoPath and faceUploadResult carry the outcome. Upload resolves
 * the stored path to a file, compresses it with Luban again and again while its size text reads MB
 * or above 30 KB, and then posts it as a multipart part through an RxJava chain.
 */
package com.meltatec.CPC.FaceCertification;

import android.Manifest;
import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.media.FaceDetector;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bm.library.PhotoView;
import com.meltatec.CPC.R;
import com.meltatec.CPC.activity.PhotoSelectActivity;
import com.meltatec.CPC.activity.FaceUploadFunction;
import com.meltatec.CPC.activity.FaceUploadObserver;
import com.meltatec.CPC.activity.FaceUploadParams;
import com.meltatec.CPC.model.BaseModels;
import com.meltatec.CPC.model.PictureModel;
import com.meltatec.CPC.base.BaseActivity;
import com.meltatec.CPC.model.GlideEngineModel;

import app.api.ApiClient;
import app.api.RxSchedulers;
import app.bootstrap.LanguageUtil;
import app.bootstrap.PermissionUtils;
import app.bootstrap.SpUtils;
import app.bootstrap.ToastUtils;

import app.common.base.camera.preview.CameraPreview;
import app.common.base.camera.preview.CameraSupport;
import app.common.base.image.BitmapUtils;
import com.tbruyelle.rxpermissions2.RxPermissions;

import top.zibin.luban.OnCompressListener;
import top.zibin.luban.Luban;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import kotlin.jvm.internal.Ref;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.io.File;

/**
 * 人脸认证：拍照、检测人脸并压缩上传
 */
public class FaceCertificateActivity extends BaseActivity {

    /**
     * Created only in requestPermissions after the grant, so it stays null until then; the take,
     * switch and flash handlers return early on null for that reason.
     */
    public CameraPreview cameraPreview;
    public ImageView takePhotoButton;
    public ImageView flashButton;
    public ImageView switchButton;
    public ImageView maskImage;
    public FrameLayout cameraPreviewLayout;

    public Button cancelButton;

    public PhotoView photoView;
    public Button remakeButton;
    public Button uploadButton;

    /**
     * False means the next tap on the take button captures; true means a captured photo is waiting
     * and the next tap runs face detection. Only the takePicture callback sets it true; detection
     * and cancel clear it.
     */
    public Boolean photoReady = false;
    public ProgressBar uploadProgressBar;

    /**
     * Wires every control and requests permissions last. If the device reports no camera it only
     * shows a toast and returns, leaving every view field and listener unset.
     */
    @Override
    @SuppressLint("CheckResult")
    public void initViews() {
        //判断是否支持相机
        if (!CameraSupport.hasCamera(this)) {
            Toast.makeText(this, "当前设备无法不支持相机！", Toast.LENGTH_SHORT).show();
            return;
        } else {//支持相机打开
            takePhotoButton = (ImageView) findViewById(R.id.take_photo_button);//拍照按钮
            takePhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (cameraPreview == null) return;
                    // Second tap: the captured photo is checked. photoReady and
                    // ApiClient.photoTaken are cleared first, so a failed check leaves no earlier
                    // success standing and the next tap captures again.
                    if (photoReady) {
                        photoReady = false;
                        ApiClient.photoTaken = false;
                        String photoPath = cameraPreview.getPhotoPath();//拍摄后返回的照片路径
                        Log.i("返回路径", photoPath);
                        ToastUtils.show(getResources().getString(R.string.face_dete));
                        //使用BitmapUtils工具类按尺寸压缩
                        Bitmap bitmap = BitmapUtils.decodeScaled(GlideEngineModel.getRealFilePath(FaceCertificateActivity.this, Uri.parse(photoPath)), 480, 640);
                        if (bitmap != null) {
                            /**
                             * FaceDetector()是对bitMap进行人脸检测，那么图片的格式一定要为565 即
                             * Bitmap.Config.RGB_565。也就是说，将字符数组转换成的Bitmap图像要为16位图
                             * 参数一：bitmap的宽度
                             * 参数二：bitmap的高度
                             * 参数三：识别图片中人脸的最大数量
                             * */
                            FaceDetector faceDetector = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), 3);
                            // findFaces writes its results into this array and returns how many
                            // faces it found.
                            FaceDetector.Face[] faces = new FaceDetector.Face[10];
                            /**
                             *  返回图片中包含的人脸个数 */
                            int facenum = faceDetector.findFaces(bitmap, faces);
                            // Only a count of exactly one passes. Zero faces, or two or more (say,
                            // a second person in frame giving 2), go to the else branch.
                            if (facenum == 1) { //如果获取人脸个数为1,则成功
                                ApiClient.photoTaken = true;
                                // ApiClient.photoPath keeps the path, which the upload button
                                // later resolves back into a file. It is set only when one face
                                // was found.
                                ApiClient.photoPath = photoPath;
                                // On success the camera controls and preview are hidden, and the
                                // scaled bitmap is shown with only the remake and upload buttons
                                // available.
                                maskImage.setVisibility(View.GONE);
                                switchButton.setVisibility(View.GONE);
                                flashButton.setVisibility(View.GONE);
                                ToastUtils.show(getResources().getString(R.string.face_succe), Toast.LENGTH_LONG);
                                cameraPreviewLayout.setVisibility(View.GONE);
                                photoView.setVisibility(View.VISIBLE);
                                photoView.setBackgroundColor(getResources().getColor(R.color.black));
                                photoView.setImageBitmap(bitmap);
                                takePhotoButton.setVisibility(View.GONE);
                                cancelButton.setVisibility(View.GONE);
                                remakeButton.setVisibility(View.VISIBLE);
                                uploadButton.setVisibility(View.VISIBLE);
                            } else {
                                // The failure path restores the guide overlay and take icon and
                                // restarts the preview. photoReady is already false, so the next
                                // tap takes a new picture.
                                ApiClient.photoTaken = false;
                                maskImage.setImageResource(R.mipmap.im_zhiyinxian);//照片保存失败还原
                                takePhotoButton.setImageResource(R.mipmap.take_button);
                                switchButton.setVisibility(View.VISIBLE);
                                maskImage.setVisibility(View.VISIBLE);
                                flashButton.setVisibility(View.VISIBLE);
                                ToastUtils.show(getResources().getString(R.string.face_nosucce), Toast.LENGTH_LONG);
                                cameraPreview.restartPreview();
                            }
                        }
                    }
                    else {
                        // First tap: the preview captures a photo. Only when its callback reports
                        // the string "true" is photoReady set and the take button switched to the
                        // save icon; any other result leaves the screen in capture mode.
                        cameraPreview.takePicture(new CameraPreview.PhotoCallback() {
                            @Override
                            public void onResult(String result) {
                                if (result.equals("true")) {
                                    photoReady = true;
                                    switchButton.setVisibility(View.GONE);
                                    flashButton.setVisibility(View.GONE);
                                    maskImage.setImageResource(0);
                                    takePhotoButton.setImageResource(R.mipmap.ic_save);
                                }
                            }
                        });
                    }
                }
            });
            switchButton = (ImageView) findViewById(R.id.switch_button);//切换
            switchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (cameraPreview == null) return;
                    cameraPreview.switchCamera();
                }
            });

            // Cancel has two roles. With a captured photo pending, it returns to the live preview.
            // Otherwise it clears ApiClient.faceUploadResult to an empty string and closes the
            // screen.
            cancelButton = (Button) findViewById(R.id.cancle_button);//取消
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    //预览页面取消
                    if (photoReady) {
                        photoReady = false;
                        cameraPreview.restartPreview();
                        maskImage.setImageResource(R.mipmap.im_zhiyinxian);//还原拍照界面
                        takePhotoButton.setImageResource(R.mipmap.take_button);
                        takePhotoButton.setVisibility(View.VISIBLE);
                        cancelButton.setVisibility(View.VISIBLE);
                        switchButton.setVisibility(View.VISIBLE);
                        maskImage.setVisibility(View.VISIBLE);
                        flashButton.setVisibility(View.VISIBLE);
                        photoView.setVisibility(View.GONE);
                        cameraPreviewLayout.setVisibility(View.VISIBLE);
                        remakeButton.setVisibility(View.GONE);
                        uploadButton.setVisibility(View.GONE);
                    } else {
                        ApiClient.faceUploadResult = "";
                        finish();
                    }
                }
            });
            flashButton = (ImageView) findViewById(R.id.flash_button);//闪光灯
            flashButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (cameraPreview == null) return;
                    cameraPreview.toggleFlash();
                    // The icon is chosen from the static CameraPreviewMpm.flashOn, read after
                    // toggleFlash returns.
                    flashButton.setImageResource(CameraPreviewMpm.flashOn ? R.mipmap.flash_open : R.mipmap.flash_close);
                }
            });
            maskImage = (ImageView) findViewById(R.id.mask_img);//掩膜背景图片
            photoView = findViewById(R.id.show);
            // Turns on the PhotoView's gesture handling so the checked photo can be zoomed.
            photoView.enable();
            uploadProgressBar = findViewById(R.id.uploadProgressBar); //上传等待窗口
            remakeButton = findViewById(R.id.remake); //重拍
            // Remake resets the same views as cancel and also hides the progress bar. It leaves
            // ApiClient.photoTaken and photoPath as they were.
            remakeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    cameraPreview.restartPreview();
                    maskImage.setImageResource(R.mipmap.im_zhiyinxian);//还原拍照界面
                    takePhotoButton.setImageResource(R.mipmap.take_button);
                    takePhotoButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    switchButton.setVisibility(View.VISIBLE);
                    maskImage.setVisibility(View.VISIBLE);
                    flashButton.setVisibility(View.VISIBLE);
                    photoView.setVisibility(View.GONE);
                    cameraPreviewLayout.setVisibility(View.VISIBLE);
                    remakeButton.setVisibility(View.GONE);
                    uploadButton.setVisibility(View.GONE);
                    uploadProgressBar.setVisibility(View.GONE);
                }
            });
            uploadButton = findViewById(R.id.upload); //上传图片
            uploadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The progress bar stays visible until the upload call, a failed compression
                    // or the remake button hides it.
                    uploadProgressBar.setVisibility(View.VISIBLE);
                    // ApiClient.photoPath is written only after a one-face check passes, which is
                    // also the only time this button becomes visible.
                    String destinationUri = GlideEngineModel.getRealFilePath(FaceCertificateActivity.this, Uri.parse(ApiClient.photoPath)); //拿到刚拍好的照片存储路径
                    prepareImageFile(destinationUri);
                }
            });
            // Called after every view is found because the grant callback needs the layout and
            // builds the preview into it; cameraPreviewLayout is assigned only there.
            requestPermissions();
        }
    }


    /**
     * Asks for both storage permissions as one combined result. On grant it adds a new
     * CameraPreviewMpm to the preview layout. If the user denied but may still be asked, it shows
     * a toast and calls itself again. If the user denied for good, it opens the settings page.
     */
    @SuppressLint("CheckResult")
    public final void requestPermissions() {
        new RxPermissions(this)
                .requestEachCombined(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE)
                .subscribe(permission -> {
                    if (permission.granted) {
                        cameraPreviewLayout = findViewById(R.id.camera_preview_layout); //预览布局
                        cameraPreview = new CameraPreviewMpm(FaceCertificateActivity.this); //预览与拍摄布局
                        cameraPreviewLayout.addView((View) cameraPreview);
                    } else if (permission.shouldShowRequestPermissionRationale) {
                        ToastUtils.show("拒绝权限申请,照片无法正常写入");
                        requestPermissions();
                        // Denied permission without ask never again
                    } else {
                        PermissionUtils.goToSettings(this);
                    }
                });
    }


    /**
     * Turns the saved "morelang" preference into the locale code sent with the upload. "chinese"
     * gives zh_CN and "english" gives en; an empty value, "system" or anything else falls back to
     * the device language. Any language string containing zh then becomes zh_CN and all others en,
     * so zh_TW gives zh_CN and fr gives en.
     */
    public final String resolveLocale() {
        // These locals are final with literal values, which makes them constant expressions the
        // switch can use as case labels.
        final String LOCALE_FOLLOW_SYSTEM = "system";
        final String LOCALE_ENGLISH = "english";
        final String LOCALE_CHINESE = "chinese";
        final String LOCALE_ZH_CN = "zh_CN";
        String local;
        switch (SpUtils.getString("morelang")) {
            case LOCALE_CHINESE:
                local = LOCALE_ZH_CN;
                break;
            case LOCALE_ENGLISH:
                local = "en";
                break;
            case "":
            case LOCALE_FOLLOW_SYSTEM:
            default:
                local = LanguageUtil.getLanguage(this);
                if (local.contains("zh")) {
                    local = LOCALE_ZH_CN;
                } else {
                    local = "en";
                }
                break;
        }
        return local;
    }

    @Override
    public int getLayoutId() {
        return R.layout.facecertificate;
    }


    //暂停相机
    @Override
    public void onPause() {
        // Forwards the lifecycle to the preview only once it exists, since it is created after the
        // permission grant.
        super.onPause();
        if (cameraPreview != null) {
            cameraPreview.onPause();
        }
    }

    //恢复相机
    @Override
    public void onResume() {
        // Resumes the preview only if the permission grant has already created it.
        super.onResume();
        if (cameraPreview != null) {
            cameraPreview.onResume();
        }
    }

    public void onCameraIdle() {

    }

    /**
     * Uses mkdir, so only the immediate parent directory is created, not any missing ancestors,
     * before the file is handed to compression.
     */
    public void prepareImageFile(String resultUrl) {
        File imageFile = new File(resultUrl);
        if (!imageFile.getParentFile().exists()) { //如果文件夹不存在
            imageFile.getParentFile().mkdir();//创建文件夹
        }
        compressImage(imageFile);
    }

    /**
     * Each call builds a new Luban job. ignoreBy(30) leaves files of 30 KB or less uncompressed,
     * and onSuccess calls this method again on its own output until the size check passes.
     */
    public void compressImage(File file) {
        Luban.Builder builder = Luban.with(this);
        builder.load(file);
        builder.ignoreBy(30);
        builder.setCompressListener(new OnCompressListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(File file) {
                // The decision rests on the text that getFileSizeText returns for the path. For
                // example "45.2 KB" parses to 45.2, which is above 30, so another pass runs; "28
                // KB" goes on to upload.
                String sizeText = new PhotoSelectActivity().getFileSizeText(file.getPath());
                if (sizeText.contains("KB")) { //大于30KB继续压缩
                    float sizeKb = Float.valueOf(sizeText.replace("KB", "").trim());
                    if (sizeKb > 30) {
                        compressImage(file);
                        return;
                    }
                    // Uploaded through FaceUploadFunction/FaceUploadObserver, which keep the result for the page (request 777) and close this screen.
                    MultipartBody.Part part = MultipartBody.Part.createFormData("multipartFile", file.getName(), RequestBody.create(MediaType.parse("image/png"), file));
                    // A Kotlin Ref.ObjectRef holds the CompositeDisposable, and the observer
                    // receives both the holder and the disposable it holds.
                    Ref.ObjectRef<CompositeDisposable> disposable = new Ref.ObjectRef<>();
                    disposable.element = new CompositeDisposable();
                    ApiClient.Companion.setAuthMode(1);
                    // Observable.just emits one FaceUploadParams. concatMap turns it into the
                    // upload call with the resolved locale and the part, and the shared
                    // RxSchedulers transformer is applied for this activity before
                    // FaceUploadObserver takes the result.
                    Observable.just(new FaceUploadParams()).concatMap(new FaceUploadFunction(resolveLocale(), part))
                            .compose(RxSchedulers.<BaseModels<PictureModel>>transformer(FaceCertificateActivity.this))
                            .subscribe(new FaceUploadObserver(FaceCertificateActivity.this, uploadProgressBar, disposable, disposable.element));

                } else if (sizeText.contains("MB")) {  //仍为MB级别再次压缩
                    // A size still reported in MB gets another compression pass on the output
                    // file.
                    compressImage(file);
                }
            }

            @Override
            public void onError(Throwable e) {
                // A compression failure ends the flow here: the progress bar is hidden and a
                // failure toast is shown, with no upload attempted.
                uploadProgressBar.setVisibility(View.GONE);
                ToastUtils.show("图片上传失败");
            }
        });
        // Starts the compression; results arrive through the listener above, not as a return
        // value.
        builder.launch();
    }
}
