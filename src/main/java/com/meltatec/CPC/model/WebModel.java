package com.meltatec.CPC.model;

import com.google.gson.Gson;
import com.meltatec.CPC.jswebview.NativeApis;
import com.tencent.smtt.sdk.WebView;

import java.io.Serializable;

/**
 * Bridge message from the web page: func names the action, params carries its arguments, and
 * callback is the JS function to reply to.
 */
public class WebModel implements Serializable {

    /**
     * Static, so it is shared across all messages and keeps the last value written.
     */
    public static String paramsString;
    /**
     * The web view whose bridge received the last message; webInvoke answers through it.
     */
    public static WebView webView;
    public String callback;
    public String func;

    /**
     * The last message the bridge received, parsed again from paramsString.
     */
    public static WebModel getModelFromLastParams() {
        return new Gson().fromJson(paramsString, WebModel.class);
    }

    /**
     * Answers the page: calls this message's JS callback with the result.
     */
    public void webInvoke(String result) {
        webView.evaluateJavascript(callback + "(" + result + ")", NativeApis.IgnoreResult.INSTANCE);
    }

    public ParamsBean params;
    public static class ParamsBean implements Serializable {
        public String key;
        public String value;
        public int num;
        public String myURL;//我的地址链接参数
        public String type;
        public String msg;
        public String path;
        public String url;
        public String messageName,messageURL, password,userName, datetime, homeName, homeURL,
                myName, show ,fromClientId,className;
        /**
         * These are boxed so that a missing value arrives as null instead of 0.
         */
        public Integer setStatusBarColor;
        public Integer gValue;
        public Integer bValue;
        public Integer rValue;
        public String badgeNum;//标识
        public int countTime;//倒计时时间
        public int completeValue;//百分比
        public String callLastViewJS;//上一页JS
        public String callNowViewJS;//当前页JS
        public String titleRGB;//标题颜色值
        public String bgRGB;//背景颜色值
        public String countTitle;//倒计时标题
        public String desc;//倒计时短语
        public String memberId;//人员UUID
        public String token, username;
        public String orgId;
        /**
         * The sample defaults are used when the page omits these task fields.
         */
        public String taskTheme = "Title";//事情
        public String taskRemark = "Mark";//留言
        public String taskPlace = "Guagnzhou";//地点
        /**
         * Timestamps are strings in epoch milliseconds; in the default, the end is earlier than
         * the start.
         */
        public String startTimeStamp = "1566900540000";//开始时间戳
        public String endTimeStamp = "1566896940000";//结束时间戳
        public String tipsTime = "1566900540000";//提示时间戳
        public String assessmentIndexCode;
        public String companyCode = "";
        public String webString1 = "";//拍照返回url
        public String icon;
        public String images = "";//拍照返回url
        //业务参数
        public String businessId;//考试试卷id
        //导航栏
        public int navBarHidden = 0;//是否隐藏；0代表 false;1代表true
        //左上角按钮
        public int needExitBtn = 0;
        //标题
        public String title = "";
        //语言
        public String lang = "";
        //安卓-包名
        public String packageName = "";
        //图片数量
        public String imgCount = "";
        //资源类型
        public String appCode = "";
        //图片上传地址
        public String uploadImgUrl = "";
        //模糊搜索标题，如图书馆模糊搜索字段
        public String titles = "";
        //是否带照片按钮，图书馆首页使用
        public String imageBtn = "";
        //ios对接新增--start--
        public String text = "打卡成功";
        public String gender = "female";
        public String refreshIdentifier = "";
        //ios对接新增--end--
        //handleMemory: "get" reads the key, anything else stores the value; setGestureBack: "1" turns it on
        public String mode = "";
        //callHTTP: JSON text {url, params} of the request the page asks for
        public String remoteAPI = "";
    }
}
