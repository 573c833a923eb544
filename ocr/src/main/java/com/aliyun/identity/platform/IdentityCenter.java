/*
 * Keeps one shared object for the whole flow. It holds the caller's settings, the recognised
 * fields, the per-side results, bitmaps and upload names that the scan stores for later screens,
 * and the callback that ends the flow. State lives in plain fields with no locking and stays until
 * set again, so values from an earlier flow remain unless they are overwritten. exitFlowVerify is
 * the one way the screens report how the flow ended.
 */
package com.aliyun.identity.platform;

import android.graphics.Bitmap;

import com.aliyun.identity.platform.api.IdentityOcrInfo;
import com.aliyun.identity.platform.config.OSSConfig;

import java.util.List;
import java.util.Map;

/**
 * The flow's one instance: the settings its caller gives, what the scan screen keeps for the result
 * page and the caller, and the end of the flow.
 */
public class IdentityCenter {
    /**
     * Created when the class loads, so getInstance never returns null.
     */
    private static final IdentityCenter INSTANCE = new IdentityCenter();

    /** Told the code the flow ended with. */
    public interface FlowCallback {
        void onFlowEnd(String code);
    }

    private String productCode;
    private String docType;
    private String ocrModels;
    private int docPageTotalNum;
    private List<String> docPageConfigs;
    private String certifyId;
    private OSSConfig ossConfig;
    private String ocrServiceUrl;
    private float pictureMaxWidth;
    private float oriPicMaxWidth;
    private FlowCallback flowCallback;

    /**
     * Maps field name to value. The result page lists it and, on confirm, replaces it with the
     * edited list.
     */
    private Map<String, Object> ocrCardProInfo;
    /**
     * Results per side; the 3D pair mirrors the front and back pair.
     */
    private IdentityOcrInfo ocrIdCardFront;
    private IdentityOcrInfo ocrIdCardBack;
    private IdentityOcrInfo ocrIdCardFront3D;
    private IdentityOcrInfo ocrIdCardBack3D;
    /**
     * The Roi bitmaps are what the result page previews. Each side also has a Full bitmap, and the
     * 3D sides have their own four.
     */
    private Bitmap ocrIdCardFrontRoiBitmap;
    private Bitmap ocrIdCardFrontFullBitmap;
    private Bitmap ocrIdCardBackRoiBitmap;
    private Bitmap ocrIdCardBackFullBitmap;
    private Bitmap ocrIdCardFrontRoiBitmap3D;
    private Bitmap ocrIdCardFrontFullBitmap3D;
    private Bitmap ocrIdCardBackRoiBitmap3D;
    private Bitmap ocrIdCardBackFullBitmap3D;
    /**
     * Upload names, set through setter parameters called fileName: one per side, plus the third
     * page and the origin.
     */
    private String ocrIdCardFrontOss;
    private String ocrIdCardBackOss;
    private String ocrIdCardThirdOss;
    private String ocrIdCardFrontOss3D;
    private String ocrIdCardBackOss3D;
    private String ocrIdCardOriginOss;
    /**
     * Starts true, so the origin upload counts as succeeded until setOcrIdCardOriginOss says
     * otherwise.
     */
    private boolean ocrIdCardOriginOssSucceed = true;
    /**
     * Starts false until setAlbumPhotoSuccess changes it.
     */
    private boolean albumPhotoSuccess;

    public static IdentityCenter getInstance() {
        return INSTANCE;
    }

    /** Ends the flow: the caller is handed the code. */
    public void exitFlowVerify(String code) {
        // The callback is read once into a local, so one cleared between the check and the call is
        // never dereferenced as null. With no callback, the code is dropped.
        FlowCallback callback = flowCallback;
        if (callback != null) {
            callback.onFlowEnd(code);
        }
    }

    public void setFlowCallback(FlowCallback flowCallback) {
        // Replaces any earlier callback; passing null makes exitFlowVerify do nothing.
        this.flowCallback = flowCallback;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getDocType() {
        return docType;
    }

    public void setDocType(String docType) {
        this.docType = docType;
    }

    /** "auto", "scan" or "shoot". */
    public String getOcrModels() {
        return ocrModels;
    }

    public void setOcrModels(String ocrModels) {
        this.ocrModels = ocrModels;
    }

    public int getDocPageTotalNum() {
        return docPageTotalNum;
    }

    /**
     * The page count and the page config list are stored as given, and nothing here checks that
     * the list size matches the count.
     */
    public void setDocPageTotalNum(int docPageTotalNum) {
        this.docPageTotalNum = docPageTotalNum;
    }

    public List<String> getDocPageConfigs() {
        return docPageConfigs;
    }

    public void setDocPageConfigs(List<String> docPageConfigs) {
        this.docPageConfigs = docPageConfigs;
    }

    public String getCertifyId() {
        return certifyId;
    }

    public void setCertifyId(String certifyId) {
        this.certifyId = certifyId;
    }

    public OSSConfig getOssConfig() {
        return ossConfig;
    }

    public void setOssConfig(OSSConfig ossConfig) {
        this.ossConfig = ossConfig;
    }

    /** The recognition service's address. */
    public String getOcrServiceUrl() {
        return ocrServiceUrl;
    }

    public void setOcrServiceUrl(String ocrServiceUrl) {
        this.ocrServiceUrl = ocrServiceUrl;
    }

    public float getPictureMaxWidth() {
        return pictureMaxWidth;
    }

    public void setPictureMaxWidth(float pictureMaxWidth) {
        this.pictureMaxWidth = pictureMaxWidth;
    }

    public float getOriPicMaxWidth() {
        return oriPicMaxWidth;
    }

    public void setOriPicMaxWidth(float oriPicMaxWidth) {
        this.oriPicMaxWidth = oriPicMaxWidth;
    }

    public Map<String, Object> getOcrCardProInfo() {
        return ocrCardProInfo;
    }

    public void setOcrCardProInfo(Map<String, Object> ocrCardProInfo) {
        // The map itself is stored, not a copy, so later changes through the same reference show
        // up here. The bitmap setters below likewise keep the very objects they are given.
        this.ocrCardProInfo = ocrCardProInfo;
    }

    public IdentityOcrInfo getOcrIdCardFront() {
        return ocrIdCardFront;
    }

    public void setOcrIdCardFront(IdentityOcrInfo ocrIdCardFront) {
        this.ocrIdCardFront = ocrIdCardFront;
    }

    public IdentityOcrInfo getOcrIdCardBack() {
        return ocrIdCardBack;
    }

    public void setOcrIdCardBack(IdentityOcrInfo ocrIdCardBack) {
        this.ocrIdCardBack = ocrIdCardBack;
    }

    public IdentityOcrInfo getOcrIdCardFront3D() {
        return ocrIdCardFront3D;
    }

    public void setOcrIdCardFront3D(IdentityOcrInfo ocrIdCardFront3D) {
        this.ocrIdCardFront3D = ocrIdCardFront3D;
    }

    public IdentityOcrInfo getOcrIdCardBack3D() {
        return ocrIdCardBack3D;
    }

    public void setOcrIdCardBack3D(IdentityOcrInfo ocrIdCardBack3D) {
        this.ocrIdCardBack3D = ocrIdCardBack3D;
    }

    public Bitmap getOcrIdCardFrontRoiBitmap() {
        return ocrIdCardFrontRoiBitmap;
    }

    public void setOcrIdCardFrontRoiBitmap(Bitmap bitmap) {
        this.ocrIdCardFrontRoiBitmap = bitmap;
    }

    public Bitmap getOcrIdCardFrontFullBitmap() {
        return ocrIdCardFrontFullBitmap;
    }

    public void setOcrIdCardFrontFullBitmap(Bitmap bitmap) {
        this.ocrIdCardFrontFullBitmap = bitmap;
    }

    public Bitmap getOcrIdCardBackRoiBitmap() {
        return ocrIdCardBackRoiBitmap;
    }

    public void setOcrIdCardBackRoiBitmap(Bitmap bitmap) {
        this.ocrIdCardBackRoiBitmap = bitmap;
    }

    public Bitmap getOcrIdCardBackFullBitmap() {
        return ocrIdCardBackFullBitmap;
    }

    public void setOcrIdCardBackFullBitmap(Bitmap bitmap) {
        this.ocrIdCardBackFullBitmap = bitmap;
    }

    public Bitmap getOcrIdCardFrontRoiBitmap3D() {
        return ocrIdCardFrontRoiBitmap3D;
    }

    public void setOcrIdCardFrontRoiBitmap3D(Bitmap bitmap) {
        this.ocrIdCardFrontRoiBitmap3D = bitmap;
    }

    public Bitmap getOcrIdCardFrontFullBitmap3D() {
        return ocrIdCardFrontFullBitmap3D;
    }

    public void setOcrIdCardFrontFullBitmap3D(Bitmap bitmap) {
        this.ocrIdCardFrontFullBitmap3D = bitmap;
    }

    public Bitmap getOcrIdCardBackRoiBitmap3D() {
        return ocrIdCardBackRoiBitmap3D;
    }

    public void setOcrIdCardBackRoiBitmap3D(Bitmap bitmap) {
        this.ocrIdCardBackRoiBitmap3D = bitmap;
    }

    public Bitmap getOcrIdCardBackFullBitmap3D() {
        return ocrIdCardBackFullBitmap3D;
    }

    public void setOcrIdCardBackFullBitmap3D(Bitmap bitmap) {
        this.ocrIdCardBackFullBitmap3D = bitmap;
    }

    public String getOcrIdCardFrontOss() {
        return ocrIdCardFrontOss;
    }

    public void setOcrIdCardFrontOss(String fileName) {
        this.ocrIdCardFrontOss = fileName;
    }

    public String getOcrIdCardBackOss() {
        return ocrIdCardBackOss;
    }

    public void setOcrIdCardBackOss(String fileName) {
        this.ocrIdCardBackOss = fileName;
    }

    public String getOcrIdCardThirdOss() {
        return ocrIdCardThirdOss;
    }

    public void setOcrIdCardThirdOss(String fileName) {
        this.ocrIdCardThirdOss = fileName;
    }

    public String getOcrIdCardFrontOss3D() {
        return ocrIdCardFrontOss3D;
    }

    public void setOcrIdCardFrontOss3D(String fileName) {
        this.ocrIdCardFrontOss3D = fileName;
    }

    public String getOcrIdCardBackOss3D() {
        return ocrIdCardBackOss3D;
    }

    public void setOcrIdCardBackOss3D(String fileName) {
        this.ocrIdCardBackOss3D = fileName;
    }

    public String getOcrIdCardOriginOss() {
        return ocrIdCardOriginOss;
    }

    /** The origin upload's name, and whether it succeeded. */
    public void setOcrIdCardOriginOss(String fileName, boolean succeed) {
        // Both values are set together, so a new name always comes with its own outcome.
        this.ocrIdCardOriginOss = fileName;
        this.ocrIdCardOriginOssSucceed = succeed;
    }

    public boolean getOcrIdCardOriginOssSucceed() {
        return ocrIdCardOriginOssSucceed;
    }

    public boolean isAlbumPhotoSuccess() {
        return albumPhotoSuccess;
    }

    public void setAlbumPhotoSuccess(boolean albumPhotoSuccess) {
        this.albumPhotoSuccess = albumPhotoSuccess;
    }
}
