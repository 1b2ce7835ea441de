/*
 * A Toolbar that inflates its own title, left image, two right images and a right text view, fills
 * them from XML attributes, and forwards clicks to one listener. The constructor must inflate and
 * find the views before applying attributes, because initView and the setters write straight into
 * them. Two views report onClickSecondRight: the second-right text and the second-right image.
 */
package sj.im.iron.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import sj.im.iron.R;

public class TopBar extends Toolbar implements View.OnClickListener {
    private TextView titleTv, secondRightTv;
    private ImageView leftIv, rightIv, secondRightIv;
    /**
     * Single receiver for all four clickable views; clicks are ignored while it is null.
     */
    private OnTopBarClickListener listener;
    private String title;
    /**
     * Drawable resource ids, or -1 when the attribute is absent.
     */
    private int leftImg, rightImg, rightSecondImg;
    private String rightText;
    /**
     * 0 counts as unset, so a fully transparent color given in XML is ignored.
     */
    private int rightTextColor;


    public TopBar(Context context) {
        this(context, null);
    }

    public TopBar(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TopBar(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Inflated into this toolbar first so that findView can look the children up.
        inflate(context, R.layout.view_topbar, this);
        findView();
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.TopBar, defStyleAttr, 0);
        title = typedArray.getString(R.styleable.TopBar_custom_title);
        leftImg = typedArray.getResourceId(R.styleable.TopBar_custom_left_img, -1);
        rightImg = typedArray.getResourceId(R.styleable.TopBar_custom_right_img, -1);
        rightSecondImg = typedArray.getResourceId(R.styleable.TopBar_custom_right_img_second, -1);
        rightText = typedArray.getString(R.styleable.TopBar_custom_right_text);
        rightTextColor = typedArray.getColor(R.styleable.TopBar_custom_rightText_color, 0);
        // Recycled once every value has been copied into fields; the array must not be used after
        // this.
        typedArray.recycle();
        initView();
    }


    private void initView() {
        // A missing title or right text is null, which a TextView shows as empty.
        titleTv.setText(title);
        leftIv.setImageResource(leftImg);
        // The last right view shows only a right image; right text goes on the second-right text
        // view (setRightText below).
        if (rightImg == -1) {
            rightIv.setVisibility(GONE);
        } else {
            if (rightImg != -1) {
                rightIv.setImageResource(rightImg);
                rightIv.setVisibility(VISIBLE);
            }
        }
        setRightText(rightText);
        if (rightTextColor != 0) {
            secondRightTv.setTextColor(rightTextColor);
        }
        // The second-right image shows only when its attribute is given; otherwise it is GONE and
        // takes no space.
        if (rightSecondImg == -1) {
            secondRightIv.setVisibility(GONE);
        } else {
            secondRightIv.setVisibility(VISIBLE);
            secondRightIv.setImageResource(rightSecondImg);
        }
    }

    private void findView() {
        titleTv = findViewById(R.id.tv_title);
        rightIv = findViewById(R.id.tv_right_last);
        leftIv = findViewById(R.id.iv_left);
        secondRightTv = findViewById(R.id.tv_right_second);
        secondRightIv = findViewById(R.id.iv_right_second);
        // Clicks go through onClick, which tells the views apart by id.
        rightIv.setOnClickListener(this);
        secondRightTv.setOnClickListener(this);
        leftIv.setOnClickListener(this);
        secondRightIv.setOnClickListener(this);
    }


    public void setRightText(String text) {
        secondRightTv.setText(text);
    }

    /**
     * Overloads Toolbar.setTitle(CharSequence) rather than overriding it: only a String argument
     * reaches titleTv, while a CharSequence or a resource id goes to Toolbar's own title.
     */
    public void setTitle(String title) {
        titleTv.setText(title);
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // tv_right_second and iv_right_second both lead to onClickSecondRight; any other id
            // does nothing.
            switch (v.getId()) {
                case R.id.tv_right_second:
                    listener.onClickSecondRight();
                    break;
                case R.id.iv_left:
                    listener.onClickLeft();
                    break;
                case R.id.tv_right_last:
                    listener.onClickRight();
                    break;
                case R.id.iv_right_second:
                    listener.onClickSecondRight();
                    break;
            }
        }
    }

    public void setOnTopBarClickListener(OnTopBarClickListener listener) {
        this.listener = listener;
    }

    /**
     * Gives callers the view itself, so they can change more than its text.
     */
    public TextView getSecondRightTv() {
        return secondRightTv;
    }

    /**
     * Callers implement all three callbacks; the view id decides which one runs.
     */
    public interface OnTopBarClickListener {
        void onClickLeft();

        void onClickRight();

        void onClickSecondRight();
    }
}
