package cn.fenbedex.talkmoment;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import unnamed.DialogManager;

/**
 * The host's part of starting the program under Robolectric: Android creates the manifest's
 * application, then the launcher Activity runs through onCreate, onStart and onResume. The screen is
 * saved as target/start.png and the view tree is printed. README: mvn -B test -Dtest=ProgramStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgramStart {

    public static WaMainActivity launch() {
        // The permissions the manifest asks for are allowed, as the user allows them when the app asks.
        Application app = RuntimeEnvironment.getApplication();
        try {
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<WaMainActivity> controller = Robolectric.buildActivity(WaMainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** The main page (the group shell's drawer) is shown once the app's group has come from the server. */
    static boolean firstPageShown(WaMainActivity activity) {
        DialogManager root = (DialogManager) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        return root.getMainView().getChildAt(0).getVisibility() == View.VISIBLE;
    }

    static void saveScreen(View root, File png) throws Exception {
        int w = root.getWidth() > 0 ? root.getWidth() : 1080, h = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    static void printTree(View view, String indent, StringBuilder out) {
        out.append(indent).append(view.getClass().getName())
                .append(view.getVisibility() == View.VISIBLE ? "" : " (hidden)").append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) printTree(group.getChildAt(i), indent + "  ", out);
        }
    }

    @Test
    public void start() throws Exception {
        WaMainActivity activity = launch();
        // The first page shows once the server has answered (the app's group); without a server it stays blank.
        TestSupport.waitUntil(() -> firstPageShown(activity), 10000);
        View root = activity.getWindow().getDecorView();
        saveScreen(root, new File("target/start.png"));
        StringBuilder tree = new StringBuilder();
        printTree(root, "", tree);
        System.out.println(tree);
    }
}
