/*
 * Full-screen view that shows a SplashView and, once a callback is given, reports back on the main
 * thread after two seconds.
 */
package cn.fenbedex.talkmoment.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.talkmoment.SplashView;

public class LoginView extends FrameLayout {

    private Activity hostActivity;

    public LoginView(@NonNull Context context) {
        super(context);
        // The cast throws ClassCastException unless the view is built with an Activity context.
        hostActivity = (Activity) context;
        SplashView splashView = new SplashView(context);
        addView(splashView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setOnLoginCallback(final ErrorCallback callback) {

        // No callback is stored. Each call posts its own delayed Runnable to the main looper, and
        // that Runnable calls onError with a null exception.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onError(null);
                }
            }
        }, 2000L);
    }

    public boolean isDismissible() {
        return true;
    }

    public void onChildView(View view) {
        
    }
    public LoginSplashView getRegisterView() {
        // Builds a new LoginSplashView on every call.
        return new LoginSplashView(getContext());
    }
}
