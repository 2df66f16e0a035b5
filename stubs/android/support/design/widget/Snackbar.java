// Stand-in for the design library's Snackbar: a bar with the message and an optional action
// button, added at the bottom of the given view's layout. A short one goes by itself; an
// indefinite one stays until its action is pressed.
package android.support.design.widget;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class Snackbar {
    public static final int LENGTH_INDEFINITE = -2;
    public static final int LENGTH_SHORT = -1;

    private final ViewGroup parent;
    private final LinearLayout bar;
    private final int duration;

    private Snackbar(View view, int resId, int duration) {
        // The given view itself is cast to the parent, unlike the library's make, which walks up
        // from any view to a suitable parent.
        this.parent = (ViewGroup) view;
        this.duration = duration;
        bar = new LinearLayout(view.getContext());
        bar.setBackgroundColor(Color.DKGRAY);
        TextView text = new TextView(view.getContext());
        text.setText(resId);
        text.setTextColor(Color.WHITE);
        bar.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    }

    public static Snackbar make(View view, int resId, int duration) {
        return new Snackbar(view, resId, duration);
    }

    public Snackbar setAction(int resId, final View.OnClickListener listener) {
        Button action = new Button(bar.getContext());
        action.setText(resId);
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dismiss();
            }
        });
        bar.addView(action);
        return this;
    }

    public void show() {
        parent.addView(bar, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        if (duration == LENGTH_SHORT) {
            bar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismiss();
                }
            }, 1500);
        }
    }

    private void dismiss() {
        parent.removeView(bar);
    }
}
