/*
 * A press-and-hold capture button that draws a translucent dark disc with a white center and
 * reports the gesture over EventBus. A press posts RecordDown and grows both circles for
 * changeTime ms. If the finger is still down when that ends, BeginRecord is posted and a yellow
 * arc sweeps a full circle over maxTime ms. Release before the growth ends posts TakePhotoEvent,
 * release while the arc runs posts EndRecord, and an arc that completes posts EndRecord by itself.
 * isEnable is the shared flag that stops animation-end callbacks from posting after a release, and
 * each outcome hides the view and restores the start radii.
 */
package sj.im.iron.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import org.greenrobot.eventbus.EventBus;

import sj.im.iron.data.event.BeginRecord;
import sj.im.iron.data.event.EndRecord;
import sj.im.iron.data.event.RecordDown;
import sj.im.iron.data.event.TakePhotoEvent;
import sj.im.iron.utils.DisplatUtils;

public class RecordView extends View {
    int arcYellow = Color.parseColor("#F1E135");
    int bigGray = Color.parseColor("#40000000");
    int smallWhite = Color.parseColor("#FFFFFF");
    //按钮组成大圆
    int bigMaxLengle = 110;
    /**
     * These four sizes are in dp until init converts them to pixels in place. The grown big
     * diameter of 110 dp equals the fixed size set in onMeasure, so the fully grown disc fills the
     * view.
     */
    int bigMinLengle = 70;
    int smallMinLengle = 40;
    int smallMaxLengle = 50;
    /**
     * Degrees of arc per millisecond of recording: 360 / 10000 = 0.036, so after 5000 ms the arc
     * spans 180 degrees.
     */
    float avaAngle;
    Paint arcPaint;
    //黄色弧道
    float yellowWidth = 10;
    //动画变化时长
    int changeTime = 1000;
    //最大录制时长
    int maxTime = 10000;
    //控件宽高
    int width, height;
    //扫过的角度
    float sweepAngle = 0f;
    //绘制大圆
    RectF bigCircle;
    //小圆的矩形区域
    RectF smallCircle;
    /**
     * sRadius and bRadius are the radii onDraw uses; drawChange animates them and resetView puts
     * back half of each min diameter.
     */
    int sRadius, bRadius, sl, st, sr, sb, bl, bt, br, bb;
    //画笔
    Paint bigPaint, smallPaint;
    /**
     * Set on ACTION_DOWN and compared with endTime on ACTION_UP to tell a tap from a hold.
     */
    long startTime;
    long endTime;
    Context context;
    //是否可以触发
    boolean isEnable = true;
    //是否绘制圆弧
    boolean isNeedDrawArc = false;

    /**
     * Grow animation of the current press; onTouchEvent and sendTakePhoto check whether it is
     * still running.
     */
    private AnimatorSet set;

    /**
     * Arc animation, created only once a growth finishes while the finger is down, so it stays
     * null until the first recording.
     */
    private ValueAnimator timeAn;
    /**
     * Elapsed recording time in ms as reported by timeAn, from 0 to maxTime.
     */
    int sweepTime;

    public RecordView(Context context) {
        this(context, null);
    }

    public RecordView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Whatever size the parent offers is replaced by a fixed 110 dp square, and onDraw centers
        // the circles in that square through width and height.
        width = DisplatUtils.dp2px(context, 110);
        height = DisplatUtils.dp2px(context, 110);
        setMeasuredDimension(width, height);
    }

    private void init() {
        // Converted here rather than in the field initializers because context is only set by the
        // constructor just before init runs.
        bigMaxLengle = DisplatUtils.dp2px(context, bigMaxLengle);
        bigMinLengle = DisplatUtils.dp2px(context, bigMinLengle);
        smallMinLengle = DisplatUtils.dp2px(context, smallMinLengle);
        smallMaxLengle = DisplatUtils.dp2px(context, smallMaxLengle);

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setColor(arcYellow);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(yellowWidth);
        bigPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bigPaint.setStyle(Paint.Style.FILL);
        bigPaint.setColor(bigGray);
        smallPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        smallPaint.setColor(smallWhite);
        smallPaint.setStyle(Paint.Style.FILL);
        sl = width / 2 - smallMinLengle / 2;
        st = height / 2 - smallMinLengle / 2;
        sr = sl + smallMinLengle;
        sb = st + smallMinLengle;
        smallCircle = new RectF(sl, st, sr, sb);
        bl = width / 2 - bigMinLengle / 2;
        bt = height / 2 - bigMinLengle / 2;
        br = bl + bigMinLengle;
        bb = bt + bigMinLengle;
        bRadius = bigMinLengle / 2;
        sRadius = smallMinLengle / 2;

        avaAngle = 360f / maxTime;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawInitialState(canvas);
    }

    private void drawInitialState(Canvas canvas) {
        // Both circles share the view center; the white one is drawn second so it sits on top of
        // the big one.
        canvas.drawCircle(width / 2, height / 2, bRadius, bigPaint);
        canvas.drawCircle(width / 2, height / 2, sRadius, smallPaint);
        // bigCircle is built by drawYellowArc in the same step that sets this flag, so the arc
        // always has bounds; -90 starts it at twelve o'clock and a positive sweep runs clockwise.
        if (isNeedDrawArc)
            canvas.drawArc(bigCircle, -90f, sweepAngle, false, arcPaint);

    }


    private void drawChange() {
        // Start values are read from the current radii, which resetView returns to the min halves
        // after each outcome; the targets are half the max diameters.
        ValueAnimator sAn = ValueAnimator.ofInt(sRadius, smallMaxLengle / 2);
        ValueAnimator bAn = ValueAnimator.ofInt(bRadius, bigMaxLengle / 2);
        sAn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                sRadius = (int) animation.getAnimatedValue();
            }
        });
        // Only this listener invalidates: both animators run together with the same duration, so
        // one redraw per frame shows both radii.
        bAn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                bRadius = (int) animation.getAnimatedValue();
                invalidate();
            }
        });
        sAn.setDuration(changeTime).setInterpolator(new AccelerateDecelerateInterpolator());
        bAn.setDuration(changeTime).setInterpolator(new AccelerateDecelerateInterpolator());
        set = new AnimatorSet();
        set.play(sAn).with(bAn);
        set.start();
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // onAnimationEnd also fires when sendTakePhoto cancels the set; isEnable is false
                // then, from ACTION_UP, so no BeginRecord follows a tap.
                if (isEnable) {
                    EventBus.getDefault().post(new BeginRecord());
                    Log.e("ccc", "BeginRecord");
                    drawYellowArc();
                }
            }
        });
    }

    private void drawYellowArc() {
        // Inset by half the stroke width so the 10 px stroke, which is centered on the oval, stays
        // inside the view.
        bigCircle = new RectF(yellowWidth / 2, yellowWidth / 2, getWidth() - yellowWidth / 2, getHeight() - yellowWidth / 2);
        isNeedDrawArc = true;
        // Duration equals the range, so the animated value is elapsed milliseconds: 2500 ms in,
        // sweepTime is 2500 and sweepAngle is 90.
        timeAn = ValueAnimator.ofInt(0, maxTime);
        timeAn.setDuration(maxTime);
        timeAn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                sweepTime = (int) animation.getAnimatedValue();
                sweepAngle = avaAngle * sweepTime;
                invalidate();
            }
        });
        timeAn.start();
        timeAn.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Also reached when sendEndRecordVideo cancels timeAn after a release; ACTION_UP
                // has already set isEnable to false, so EndRecord is not posted twice.
                if (isEnable) {
                    sendEndRecordVideo();
                    isEnable = false;
                }
            }
        });
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                EventBus.getDefault().post(new RecordDown());
                Log.e("ccc", "RecordDown");
                startTime = System.currentTimeMillis();
                // Each press arms anew: the 10 s timeout leaves isEnable false after its reset.
                isEnable = true;
                drawChange();
                break;
            case MotionEvent.ACTION_UP:
                endTime = System.currentTimeMillis();
                isNeedDrawArc = false;
                // Cleared before any cancel below so that the end callbacks of the cancelled
                // animations post nothing.
                isEnable = false;

                // Released before the grow animation could finish, so no recording began and the
                // press counts as a photo. The animation may start a frame late, so it is asked too.
                if (endTime - startTime < changeTime || (set != null && set.isRunning())) {
                    sendTakePhoto();
                } else {
                    // A completed 10 s arc has already posted EndRecord and stopped the animator,
                    // so a late release posts nothing more. For example, a release at 3 s posts
                    // EndRecord here, and a release at 12 s does nothing.
                    if (timeAn != null && timeAn.isRunning()) {
                        sendEndRecordVideo();
                    }
                }
                break;

        }
        // Returning true for every action keeps the gesture on this view, which is what delivers
        // ACTION_UP after ACTION_DOWN.
        return true;
    }

    private void sendTakePhoto() {
        // Hidden before posting and then reset; the radius change needs no redraw while the view
        // is GONE.
        setVisibility(GONE);
        EventBus.getDefault().post(new TakePhotoEvent());
        Log.e("ccc", "TakePhotoEvent");

        // Cancel must come before resetView: cancel runs the set's end callback while isEnable is
        // still false, and resetView sets it back to true.
        if (set != null && set.isRunning()) {
            set.cancel();
        }
        resetView();
    }

    private void sendEndRecordVideo() {
        setVisibility(GONE);

        EventBus.getDefault().post(new EndRecord());
        Log.e("ccc", "sendEndRecordVideo");
        // Cancelled before resetView for the same reason: the arc's end callback must still see
        // isEnable as false.
        if (timeAn != null && timeAn.isRunning()) {
            timeAn.cancel();
        }
        resetView();
    }

    private void resetView() {
        isNeedDrawArc = false;
        // Re-arms the callbacks for the next press; the 10 s timeout path sets the flag false
        // again right after this.
        isEnable = true;
        bRadius = bigMinLengle / 2;
        sRadius = smallMinLengle / 2;
    }


}
