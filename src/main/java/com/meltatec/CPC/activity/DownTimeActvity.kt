/*
 * Shows a notice screen whose bold message and time text come from intent extras, in a Chinese and
 * an English variant. The variant is chosen by the stored "morelang" preference, or by the device
 * language when that preference is empty or "system". The OK button runs a notification action,
 * then clears and stops JPush notifications. If the login screen is not already running, it also
 * wipes the stored session and web storage, finishes the other activities and opens login. Back
 * finishes every activity.
 */
package com.meltatec.CPC.activity

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.KeyEvent
import android.view.View
import android.view.Window
import app.api.ApiClient
import app.bootstrap.ActivityJumpUtils
import app.bootstrap.ActivityStack
import app.bootstrap.AppInfo
import app.bootstrap.LanguageUtil
import app.bootstrap.PrefKeys
import app.bootstrap.SpUtils
import app.push.NotificationHelper
import cn.jpush.android.api.JPushInterface
import com.meltatec.CPC.R
import com.meltatec.CPC.base.BaseActivity
import com.tencent.smtt.sdk.WebStorage
import kotlinx.android.synthetic.main.activity_down_time.*
import java.util.Random

class DownTimeActvity : BaseActivity(){
    /**
     * times and date hold the Chinese-variant values and enTimes and enDate the English ones. Each
     * stays "" unless its extra is present.
     */
    var times=""
    var date=""
    var enTimes=""
    var enDate=""
    override fun getLayoutId(): Int {
        return R.layout.activity_down_time
    }

    @SuppressLint("SetTextI18n")
    override fun initViews() {
        if (intent !=null){
            val bundle =intent.extras
            if (bundle != null) {
                // Walking the keys means only extras that are actually present overwrite the
                // defaults, and unknown keys are ignored.
                for (key in bundle.keySet()){
                    when(key){
                        "times"->{
                            times =bundle.getString("times")
                        }
                        "date"->{
                            date =bundle.getString("date")
                        }
                        "entimes"->{
                            enTimes =bundle.getString("entimes")
                        }
                        "endate"->{
                            enDate =bundle.getString("endate")
                        }
                        "error"->{
                            var error = bundle.getString("error")
                        }
                    }
                }
            }
        }
        okBtn.setOnClickListener(object : View.OnClickListener{
            override fun onClick(p0: View?) {

                // The config gets action 3 and the stored user id as alias, and is handed to
                // NotificationHelper with a random notification id.
                val config =  NotificationHelper.NotificationConfig()
                config.enabled = true
                val notifyid = Random().nextInt()
                config.action = 3
                config.alias = SpUtils.getString(PrefKeys.USER_ID)
                NotificationHelper.getInstance().handleAction(this@DownTimeActvity, notifyid, config)
                JPushInterface.clearAllNotifications(this@DownTimeActvity)
                JPushInterface.stopPush(this@DownTimeActvity);
                // The activity is matched by its full class name. When LoginActivity is already
                // running, none of the session-clearing or navigation below happens.
                var isRunningActivity = AppInfo.isActivityRunning(this@DownTimeActvity, "com.meltatec.CPC.activity.LoginActivity")
                if (!isRunningActivity){
                    SpUtils.putBoolean(PrefKeys.IS_LOGIN,false)
                    ApiClient.loginFrom ="home"
                    SpUtils.putString(PrefKeys.ACCESS_TOKEN, "")
                    SpUtils.putString(PrefKeys.USER_ID, "")
                    SpUtils.putString(PrefKeys.ORG_ID, "")
                    WebStorage.getInstance().deleteAllData()
                    // Every other activity is finished before login starts. This screen itself is
                    // not finished here.
                    ActivityStack.get().finishAllExceptCurrent()
                    ActivityJumpUtils.startActivity(this@DownTimeActvity, LoginActivity::class.java)
                }
            }
        })
        // "" and "system" follow the device language: any language string containing "zh" (for
        // example "zh-CN") picks times and date, and anything else picks the English pair. Any
        // other stored value leaves both text views unchanged.
        when(SpUtils.getString("morelang")){
            "","system"->{
                var currentLanguage = LanguageUtil.getLanguage(this)
                if (currentLanguage.contains("zh")){
                    // The times value is wrapped in <b> between the two string resources and
                    // parsed as HTML, so it renders bold. The English branches add a space after
                    // the opening tag.
                    contentTv.setText(Html.fromHtml(getResources().getString(R.string.system_contentOne) +"<b>" +times+" </b>"+ getResources().getString(R.string.system_contentTwo)))
                    timeTv.setText(date)
                }else{
                    contentTv.setText(Html.fromHtml(getResources().getString(R.string.system_contentOne) +"<b> " +enTimes+" </b>"+ getResources().getString(R.string.system_contentTwo)))
                    timeTv.setText(enDate)
                }
            }
            "chinese"->{
                contentTv.setText(Html.fromHtml(getResources().getString(R.string.system_contentOne) +"<b>" +times+" </b>"+ getResources().getString(R.string.system_contentTwo)))
                timeTv.setText(date)
            }
            "english"->{
                contentTv.setText(Html.fromHtml(getResources().getString(R.string.system_contentOne) +"<b> " +enTimes+" </b>"+ getResources().getString(R.string.system_contentTwo)))
                timeTv.setText(enDate)
            }
        }

    }

    override fun initData() {
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val window: Window = window
        // The white status bar needs the light-status-bar flag on API 23 and above, so that the
        // icons are drawn dark and stay visible.
        window.statusBarColor = Color.WHITE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val decorView: View = window.decorView
            decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Back finishes the whole activity stack instead of returning to the previous screen.
        // Returning true consumes the event.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ActivityStack.get().finishAll()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}
