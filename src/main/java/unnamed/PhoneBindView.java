/*
 * Builds a phone-binding form as a hand-laid-out ViewGroup: title, subtitle, a phone field with
 * the get-code button drawn over its right end, a code field and a submit button. Text watchers
 * keep two filled flags, and the submit button's look changes only when both are true. Tapping the
 * code button checks the phone with UserManager, requests a code, and on a clean reply starts a
 * 60-second countdown that re-posts itself every second. Submitting posts the profile JSON plus
 * phone and code; on success it updates the profile, closes the view and dispatches an ItemInfo
 * whose kind is eventType.
 */
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import cn.fenbedex.corelib.core.BaseTask;
import cn.fenbedex.corelib.core.Logger2;
import cn.fenbedex.corelib.core.ResultCallback;
import cn.fenbedex.corelib.core.ui.ViewUtil;
import cn.fenbedex.talkmoment.TalkUiManager;

import zmcn.fenbedex.zm.R;

public class PhoneBindView extends ViewGroup implements View.OnClickListener{

    /**
     * Kind given to the ItemInfo dispatched after a successful bind; it is public, static and not
     * final, so other code can read or reassign it.
     */
    public static int eventType = 111;

    private TextView titleView;

    private TextView subtitleView;

    private EditText phoneInput;
    private TextView getCodeButton;

    private EditText codeInput;

    private TextView submitButton;

    /**
     * Seconds left on the code button; a value above 0 means a tick chain is already posted, which
     * startCountdown checks so it never starts a second one.
     */
    private int countdown;

    /**
     * Each flag mirrors whether its field is non-empty and is set only by that field's text
     * watcher.
     */
    private boolean phoneFilled;
    private boolean codeFilled;

    private int padding = UiUtils.dpToPx(10);

    public PhoneBindView( Context context ) {
        super( context );

        setBackgroundColor( Color.WHITE );

        titleView = new TextView( getContext() );
        titleView.setTextColor( 0xff424242 );
        titleView.setTextSize( 18 );
        titleView.setTypeface( Typeface.DEFAULT_BOLD );
        titleView.setGravity( Gravity.CENTER );
        titleView.setText( "绑定手机" );

        addView( titleView );

        subtitleView = new TextView( getContext() );
        subtitleView.setTextColor( 0xffA9A9A9 );
        subtitleView.setTextSize( 14);
        subtitleView.setGravity( Gravity.CENTER );
        subtitleView.setText( "绑定手机后，就可以创建同好组啦");

        addView( subtitleView );

        phoneInput = new EditText( getContext() );
        phoneInput.setInputType(InputType.TYPE_CLASS_PHONE);
        phoneInput.setBackground( null );
        phoneInput.setHint("输入手机号码");
        phoneInput.setTextColor( 0xffA9A9A9 );
        phoneInput.setTextSize( 14 );

        // The 100dp right padding keeps typed digits from running under the code button, which
        // onLayout places over the right end of this field.
        phoneInput.setPadding(ViewUtil.dp2px(getContext(),8),0,ViewUtil.dp2px(getContext(),100),0);

        phoneInput.setBackgroundResource( R.drawable.input_gray_layer_border );
        phoneInput.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {

            }

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ) {
                // onTextChanged fires on every edit, so clearing the field sets the flag back to
                // false and updateSubmitState restores the unselected look.
                if ( TextUtils.isEmpty(s)){
                    phoneFilled = false;
                } else {
                    phoneFilled = true;
                }

                updateSubmitState();
            }

            @Override
            public void afterTextChanged( Editable s ) {

            }
        } );


        addView( phoneInput );

        getCodeButton = new TextView( getContext() );
        getCodeButton.setTextColor(0xff117BFD);
        getCodeButton.setTextSize( 13);
        getCodeButton.setPadding(padding,padding,padding,padding);
        getCodeButton.setGravity( Gravity.CENTER );
        getCodeButton.setText( "获取验证码" );

        // Both buttons share this view as listener; onClick tells them apart by reference.
        getCodeButton.setOnClickListener(this);

        addView( getCodeButton );

        codeInput = new EditText( getContext() );
        codeInput.setInputType(InputType.TYPE_CLASS_PHONE);
        codeInput.setBackground( null );
        codeInput.setHint("输入验证码");
        codeInput.setTextColor( 0xffA9A9A9 );
        codeInput.setTextSize( 14);
        codeInput.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {

            }

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ) {
                if ( TextUtils.isEmpty(s)){
                    codeFilled = false;
                } else {
                    codeFilled = true;
                }

                updateSubmitState();
            }

            @Override
            public void afterTextChanged( Editable s ) {

            }
        } );

        codeInput.setPadding(ViewUtil.dp2px(getContext(),8),0,ViewUtil.dp2px(getContext(),8),0);

        codeInput.setBackgroundResource( R.drawable.input_gray_layer_border );

        addView( codeInput );

        submitButton = new TextView( getContext() );
        submitButton.setTextColor( Color.WHITE);
        submitButton.setTextSize( 15);
        // This flat color is replaced by the background resource set a few lines below, so the
        // drawable decides the starting look.
        submitButton.setBackgroundColor( 0xffededed);
        submitButton.setGravity( Gravity.CENTER );
        submitButton.setOnClickListener(this);

        submitButton.setText("提交");

        submitButton.setBackgroundResource( R.drawable.big_round_unselect_btn_bg );

        addView( submitButton );
    }

    /**
     * Changes only the drawable and text color, not clickability; it runs after every edit of
     * either field.
     */
    private void updateSubmitState(){
        if ( codeFilled && phoneFilled ){
            submitButton.setTextColor( UiUtils.getColorCompat( R.color.c_text_black ) );
            submitButton.setBackgroundResource( R.drawable.big_round_select_btn_bg );
        } else {
            submitButton.setBackgroundResource( R.drawable.big_round_unselect_btn_bg );
            submitButton.setTextColor( UiUtils.getColorCompat( R.color.c_text_white ) );
        }
    }

    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
        // Only the width of the spec is used; each child gets a fixed dp height, and the view
        // takes the sizes of both specs whatever their mode.
        int width = MeasureSpec.getSize( widthMeasureSpec );

        ViewUtil.measureView( titleView, width, ViewUtil.dp2px( getContext(), 25 ) );

        ViewUtil.measureView( subtitleView, width, ViewUtil.dp2px( getContext(), 20 ) );

        // Both inputs are 92dp narrower than the view, 46dp per side to match the 46dp left offset
        // in onLayout; a 360dp-wide view gives 268dp fields.
        ViewUtil.measureView( phoneInput, width - ViewUtil.dp2px( getContext(), 92 ), ViewUtil.dp2px( getContext(), 40 ) );

        // A spec of 0 is UNSPECIFIED mode with size 0, so the button takes its natural
        // text-plus-padding size, which onLayout needs to right-align it.
        getCodeButton.measure( 0,0 );

        ViewUtil.measureView( codeInput, width - ViewUtil.dp2px( getContext(), 92 ), ViewUtil.dp2px( getContext(), 40 ) );

        // 80dp narrower, i.e. 40dp per side, matching the 40dp left offset used in onLayout.
        ViewUtil.measureView( submitButton, width - ViewUtil.dp2px( getContext(), 80 ), ViewUtil.dp2px( getContext(), 42 ) );

        setMeasuredDimension( width,MeasureSpec.getSize( heightMeasureSpec ) );
    }

    @Override
    protected void onLayout( boolean changed, int l, int t, int r, int b ) {
        // Children sit at fixed dp offsets from the top: 65, 96, 145, 201 and 265.
        ViewUtil.layoutView( titleView, 0, ViewUtil.dp2px( getContext(), 65 ) );

        ViewUtil.layoutView( subtitleView, 0, ViewUtil.dp2px( getContext(), 96 ) );

        ViewUtil.layoutView( phoneInput, ViewUtil.dp2px( getContext(), 46 ), ViewUtil.dp2px( getContext(), 145 ) );

        // The code button sits inside the right end of the phone input
        ViewUtil.layoutView( getCodeButton, ViewUtil.dp2px( getContext(), 46 ) + phoneInput.getMeasuredWidth() - getCodeButton.getMeasuredWidth(), ViewUtil.dp2px( getContext(), 145 ) );

        // 201 is the phone row's top at 145 plus its 40dp height plus a 16dp gap.
        ViewUtil.layoutView( codeInput, ViewUtil.dp2px( getContext(), 46 ), ViewUtil.dp2px( getContext(), 201 ) );

        ViewUtil.layoutView( submitButton, ViewUtil.dp2px( getContext(), 40 ), ViewUtil.dp2px( getContext(), 265 ) );
    }


    @Override
    public void onClick( View v ) {
        if ( v == getCodeButton){
            // Only emptiness is checked here; any other text goes to checkPhoneAvailable as typed.
            if (TextUtils.isEmpty( phoneInput.getText() ) ){
                TalkUiManager.getInstance().showResultToast( "请输入手机号" );

                return;
            }

            final String phone = phoneInput.getText().toString();

            // A non-null string is a message to show; null means the phone may be used, and only
            // then is a code requested with the "bind" purpose.
            UserManager.getInstance().checkPhoneAvailable( phone, new ResultCallback<String>() {
                @Override
                public void onResult( String str ) {
                    if ( str != null ){
                        TalkUiManager.getInstance().showResultToast( str );
                    } else {
                        UserManager.getInstance().requestVerifyCode( phone, "bind", new ApiClient.ResultCallback() {
                            @Override
                            public void onResult( Exception e, String data ) {
                                // A transport error or empty body ends here with a toast and no
                                // countdown.
                                if ( e != null || TextUtils.isEmpty( data ) ){
                                    TalkUiManager.getInstance().showResultToast( "该手机号暂不可绑定，可更换手机号" );

                                    return;
                                }

                                // Focus moves to the code field once any non-empty reply arrives,
                                // before its JSON is checked, so it happens even when the server
                                // reports an error.
                                codeInput.setFocusable( true );

                                codeInput.setFocusableInTouchMode( true );

                                codeInput.requestFocus();

                                try {
                                    JSONObject jsonObject = new JSONObject(data);

                                    // Two levels of status: err_no on the envelope, then the code
                                    // inside result read through ClickGuard; the countdown starts
                                    // only when both are 0. A JSONException is only printed, with
                                    // no toast and no countdown.
                                    if ( jsonObject.getInt( "err_no" ) == 0){

                                        JSONObject result = jsonObject.getJSONObject( "result" );

                                        if (ClickGuard.getErrorCode( result ) == 0){
                                            startCountdown();
                                        } else {
                                            TalkUiManager.getInstance().showResultToast(ClickGuard.getErrorMessage(result));
                                        }
                                    } else {
                                        TalkUiManager.getInstance().showResultToast( "获取验证码失败" );
                                    }
                                } catch ( JSONException e1 ) {
                                    e1.printStackTrace();
                                }

                            }
                        } );
                    }
                }
            });

        } else if ( v == submitButton ){
            // The field text is sent as is; the submit button's look does not gate this call.
            bindPhone( phoneInput.getText().toString(), codeInput.getText().toString() );
        }
    }

    /**
     * A repeat call while ticking only resets the counter to 60; the running chain reads the new
     * value, so at 12s left a new request makes the next tick show 59.
     */
    public void startCountdown(){
        boolean ticking = countdown > 0;
        countdown = 60;

        getCodeButton.setClickable(false);
        getCodeButton.setText("获取验证码(60s)");
        getCodeButton.setTextColor(Color.parseColor("#cccccc"));
        getCodeButton.setBackgroundResource( R.drawable.purple_button_gray_bg);

        if ( !ticking ){
            tickCountdown();
        }
    }

    /**
     * Each call either restores the button once the counter is 0 or posts one task 1000ms later
     * that decrements, shows the value and recurses. From 60, the 60th tick, about 60s in, drops
     * it to 0 and the recursive call restores the button at once, so "(0s)" is replaced
     * immediately.
     */
    public void tickCountdown(){

        if ( countdown <= 0 ){
            getCodeButton.setClickable(true);
            getCodeButton.setText("获取验证码");
            getCodeButton.setTextColor( UiUtils.getColorCompat( R.color.greenblue) );

            getCodeButton.setBackgroundResource( R.drawable.purple_button_bg);

            return;
        }

        TalkUiManager.getInstance().postDelayed( new BaseTask() {
            @Override
            public void execute() {
                countdown--;
                getCodeButton.setText("获取验证码(" + countdown+  "s)");

                tickCountdown();
            }
        },1000 );
    }

    /**
     * The request body is the cached profile's JSON with phone and vcode added; with no profile
     * only a toast is shown and nothing is sent.
     */
    private void bindPhone( final String phone, String vcode ) {
        JSONObject jsonObject = new JSONObject();

        try {
            final UserProfile profile = UserManager.getInstance().getProfile();

            if ( profile == null ){
                TalkUiManager.getInstance().showResultToast( "绑定出错，请稍后重试" );
            } else {
                JSONObject info = profile.toJson();
                info.put( "phone", phone );
                info.put( "vcode", vcode );

                ApiClient.postNoToken( "https://chatbot.api.example/user/app/third/party/bind/with/phone", info.toString(), 3, new ApiClient.ResultCallback() {
                    @Override
                    public void onResult( Exception exception, String data ) {
                        // checkHttpResult has already shown err_des for a positive server code, so
                        // only 0, -1 and -2 get toasts here.
                        int res = checkHttpResult( exception, data );

                        if ( res == 0 ){
                            TalkUiManager.getInstance().showResultToast( "绑定成功" );
                            TalkUiManager.getInstance().dismissCurrent();


                            // The in-memory profile changes only after the server confirms, and
                            // the event follows so listeners see the new phone.
                            profile.setPhone( phone );

                            ItemInfo info = new ItemInfo(  );
                            info.kind = eventType;

                            EventCenter.getInstance().dispatch( info );
                        } else if ( res == -1 ){
                            TalkUiManager.getInstance().showResultToast( "网络可能不太好" );
                        } else if ( res == -2 ){
                            TalkUiManager.getInstance().showResultToast( "上传的数据有错误" );
                        }
                    }
                });
            }
        } catch ( JSONException e ) {
            e.printStackTrace();
        }
    }

    // Returns 0 on success, -1 on a failed request or unreadable reply,
    // -2 when err_no is set, otherwise the server's err_code
    private int checkHttpResult( Exception e, String data ){
        Logger2.log( "zhaolei", "checkHttpResult data="+data );

        // The progress indicator is hidden before any check, so it closes on every outcome.
        TalkUiManager.getInstance().hideProgress();

        if ( e != null || TextUtils.isEmpty( data ) ){
            Logger2.log( "zhaolei", "数据异常" );

            return -1;

        }

        try {
            JSONObject jsonObject = new JSONObject(data);
            int err_no = jsonObject.getInt( "err_no" );
            if ( err_no == 0){
                JSONObject result = jsonObject.getJSONObject( "result" );

                // A result without err_code counts as success: {"err_no":0,"result":{}} returns 0,
                // while {"err_no":0,"result":{"err_code":5,"err_des":"x"}} toasts x and returns 5.
                if ( result.has( "err_code" ) && result.getInt("err_code") != 0 ){
                    TalkUiManager.getInstance().showResultToast( result.getString( "err_des" ) );

                    return result.getInt("err_code");
                } else {
                    return 0;
                }

            } else {
                return -2;
            }


        } catch ( JSONException e1 ) {
            // Malformed JSON, a missing err_no, result or err_des all land here and return -1, the
            // same value as a failed request.
            e1.printStackTrace();

            return -1;
        }
    }
}
