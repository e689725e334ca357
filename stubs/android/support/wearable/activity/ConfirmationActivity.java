// Stand-in for the Wear support library's ConfirmationActivity (com.google.android.support:wearable,
// not served): shows a short success or failure confirmation on the watch, then closes.
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class ConfirmationActivity extends Activity {

    public static final String EXTRA_ANIMATION_TYPE = "android.support.wearable.activity.extra.ANIMATION_TYPE";
    public static final int SUCCESS_ANIMATION = 1;
    public static final int FAILURE_ANIMATION = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setGravity(Gravity.CENTER);
        view.setTextSize(48);
        boolean success = getIntent().getIntExtra(EXTRA_ANIMATION_TYPE, SUCCESS_ANIMATION) == SUCCESS_ANIMATION;
        view.setText(success ? "\u2713" : "\u2717");
        setContentView(view);
        view.postDelayed(this::finish, 1000);
    }
}
