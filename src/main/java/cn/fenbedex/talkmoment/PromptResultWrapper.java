package cn.fenbedex.talkmoment;

import android.webkit.JsPromptResult;

import java.lang.reflect.Method;

/**
 * Confirms a JS prompt for the platform WebView, or for a second webkit whose result class is
 * reached only by reflection.
 */
public class PromptResultWrapper {

    Object result;

    public PromptResultWrapper(Object result){
        this.result = result;
    }

    public void confirm(String reason){

        if(result == null){
            return;
        }

        if(result instanceof JsPromptResult){
            ((JsPromptResult) result).confirm(reason);
            return;
        }

        // Fall back to the alternative webkit's prompt result via reflection
        try {
            // Exceptions and Errors are swallowed, so confirm does nothing if that class or
            // method is absent.
            Class resultClass = Class.forName("com.mercury.webkit.JsPromptResult");
            Method method = resultClass.getDeclaredMethod("confirm", String.class);

            method.setAccessible(true);
            method.invoke(result, reason);
        }catch (Exception e){

        } catch (Error e){

        }
    }

}
