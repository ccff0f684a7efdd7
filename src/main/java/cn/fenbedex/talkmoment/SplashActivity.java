package cn.fenbedex.talkmoment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.fenbedex.corelib.core.ErrorCallback;
import cn.fenbedex.talkmoment.activity.LoginView;

/**
 * The start screen shown after a logout or an account change: the splash, then the main activity.
 */
public class SplashActivity extends Activity {
    private LoginView loginView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loginView = new LoginView(this);
        setContentView(loginView);

        loginView.setOnLoginCallback(new ErrorCallback() {
            @Override
            public void onError(Exception e) {
                if (isFinishing()) {
                    return;
                }
                startActivity(new Intent(SplashActivity.this, WaMainActivity.class));
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (loginView.isDismissible()) {
            super.onBackPressed();
        }
    }
}
