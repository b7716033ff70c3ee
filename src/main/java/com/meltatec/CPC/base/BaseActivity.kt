package com.meltatec.CPC.base

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import app.bootstrap.ActivityStack
import io.reactivex.disposables.CompositeDisposable

/**
 * Base of the app's screens: sets the layout, joins the activity stack, then runs the setup
 * hooks in a fixed order (data, views, web view, speech, listeners, load). Requests subscribed
 * through compositeDisposable end with the screen.
 */
abstract class BaseActivity : AppCompatActivity() {

    val compositeDisposable = CompositeDisposable()

    private var fullScreen = false

    abstract fun getLayoutId(): Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The flag is read here, before setContentView, so setting it later has no effect.
        if (fullScreen) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        }
        setContentView(getLayoutId())
        // Pushed before the hooks run, so the stack already holds this screen during setup.
        ActivityStack.get().pushActivity(this)
        // Fixed order: data, then views, then listeners, then loading. Both spellings of initView
        // and initListener run, so a subclass may override either.
        initData()
        initView()
        initViews()
        initWebView()
        initTextToSpeech()
        initListener()
        initListeners()
        onLoadData()
    }

    override fun onDestroy() {
        // clear() disposes pending requests so no reply reaches a destroyed screen, and leaves the
        // container usable.
        compositeDisposable.clear()
        ActivityStack.get().removeActivity(this)
        super.onDestroy()
    }

    /** Call before super.onCreate: hides the status bar. */
    fun setFullScreen(fullScreen: Boolean) {
        this.fullScreen = fullScreen
    }

    fun openActivity(context: Context, cls: Class<*>) {
        context.startActivity(Intent(context, cls))
    }

    open fun initData() {}

    open fun initView() {}

    open fun initViews() {}

    open fun initWebView() {}

    open fun initTextToSpeech() {}

    open fun initListener() {}

    open fun initListeners() {}

    open fun onLoadData() {}
}
