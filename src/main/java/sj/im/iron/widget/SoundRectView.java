/*
 * A voice-recording hint strip that draws a hint text and a yellow horizontal line, which grows
 * from the screen center toward both edges over maxTime ms while the view is visible. Becoming
 * VISIBLE starts the line animators, a countdown that changes the hint in the last 5 s, and a 60 s
 * task that stops sampling and posts SoundRectViewEvent. Becoming GONE cancels these, collapses
 * the line to the center and stops sampling. Sound levels come from the microphone through
 * record() or from RecordManager through setDb, each on its own thread, and both feed handlerDb,
 * which shifts a history of bar heights kept for drawSoundLine. isGetVoiceRun is the volatile flag
 * those threads loop on.
 */
package sj.im.iron.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.CountDownTimer;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

import sj.im.iron.data.event.SoundRectViewEvent;
import sj.im.iron.im.function.RecordManager;
import sj.im.iron.utils.DisplatUtils;

public class SoundRectView extends View {
    private static final String TAG = "SoundRectView";

    /**
     * Draws the line and the bars; round caps and a stroke width of soundRectWidth give each one a
     * rounded thickness.
     */
    Paint paint;
    TextPaint textPaint;
    /**
     * Hint countdown for the current visible period; it is nulled when it finishes and cancelled
     * on GONE.
     */
    private CountDownTimer timer;
    int color = Color.parseColor("#f1e135");
    int textColor = Color.parseColor("#373548");
    String pressHint = "按住说话";
    String shortHint = "录制时间过短";
    String cancelHint = "上划取消发送";
    String recordingHint = "正在录制语音";
    /**
     * Text that drawTextHint draws; the show methods, the countdown and setVisibility switch it.
     */
    String nowHint;
    /**
     * Refilled with the bounds of nowHint on every draw, but still empty when init computes
     * lineCenter.
     */
    Rect textRect = new Rect();
    //最短录制时间
    int minTime = 1000;
    //最大录制时长
    int maxTime = 60 * 1000;
    /**
     * Bar heights, in dp until init converts them to pixels.
     */
    float minHeight = 1;
    float maxHeigth = 30;
    //宽度
    int soundRectWidth = 2;
    //最小分贝
    float minDb = 30;
    //最大分贝
    float maxDb = 80;
    /**
     * Pixels per dB between minDb and maxDb. For example, with minHeight 3 px and maxHeigth 90 px
     * it is 87 / 50 = 1.74.
     */
    float avarDbHeight;
    //间隔
    int pad = 2;
    //文字大小
    int textSize = 10;
    //文字距离矩形中心距离
    int textCenterHeight = 15;
    long startTime;
    //矩形的个数
    int rectNum;
    //线的中心y坐标
    private int lineCenter;
    int overTime = 10 * 1000;
    AudioRecord mAudioRecord;

    //左侧线列表
    List<Line> leftList = new ArrayList<>();
    //右侧线列表
    List<Line> rightList = new ArrayList<>();
    //音频读取数据大小
    static final int SAMPLE_RATE_IN_HZ = 8000;
    /**
     * Minimum buffer size that AudioRecord reports for 8 kHz 16-bit PCM input; it sizes both the
     * recorder and the short buffer that record() reads into.
     */
    static final int BUFFER_SIZE = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ,
            AudioFormat.CHANNEL_IN_DEFAULT, AudioFormat.ENCODING_PCM_16BIT);
    /**
     * Read in loops on the sampling threads, so volatile makes writes from the UI thread and from
     * the timeout task visible to them.
     */
    volatile boolean isGetVoiceRun = true;
    float db;
    //左侧线开始位置
    private int firstLeftX;
    //右侧线开始位置
    private int firstRightX;
    /**
     * Running x while init lays out the left bars; it ends one step past the outermost bar.
     */
    private int nextLeftX;
    //存放高度的队列
    List<Float> leftHeightArray = new ArrayList<>();
    List<Float> rightHeightArray = new ArrayList<>();
    private Paint.FontMetrics fontMetrics;
    //伪装成一条线
    Point left = new Point();
    Point right = new Point();
    /**
     * Created once in init and restarted on each show; their start values are the center x
     * captured at that time.
     */
    ValueAnimator leftAn, rightAn;
    //最大录制时间的定时器
    private ScheduledExecutorService scheduledExecutorService;

    public SoundRectView(Context context) {
        this(context, null);
    }

    public SoundRectView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SoundRectView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        nowHint = pressHint;
        // The float fields are cast to int for dp2px, so only whole dp values survive.
        minHeight = DisplatUtils.dp2px(getContext(), (int) minHeight);
        soundRectWidth = DisplatUtils.dp2px(getContext(), soundRectWidth);
        maxHeigth = DisplatUtils.dp2px(getContext(), (int) maxHeigth);
        pad = DisplatUtils.dp2px(getContext(), pad);
        textCenterHeight = DisplatUtils.dp2px(getContext(), textCenterHeight);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(soundRectWidth);
        textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        fontMetrics = textPaint.getFontMetrics();
        textPaint.setTextSize(DisplatUtils.sp2px(getContext(), textSize));
        textPaint.setColor(textColor);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);

        // The number of bars that fit across the screen at one per pad plus width. For example,
        // 1080 px with 6 px each gives 90, or 45 per side.
        rectNum = DisplatUtils.getPhoneWidth(getContext()) / (pad + soundRectWidth);
        Log.e("size", rectNum + "");
        // avarDbHeight scales levels in handlerDb. lineCenter is the middle of the band between
        // the text area and 50 dp; textRect is not filled yet, so its height counts as 0. For
        // example, at 3 px per dp with no top padding: (150 - 9) / 2 + 9 = 79.
        avarDbHeight = (maxHeigth - minHeight) / (maxDb - minDb);
        //线的y坐标
        lineCenter = (DisplatUtils.dp2px(getContext(), 50) -
                (textRect.height() + getPaddingTop() + DisplatUtils.dp2px(getContext(), 3))) / 2 + (textRect.height() + getPaddingTop() + DisplatUtils.dp2px(getContext(), 3));
        //左侧开始线的位置
        firstLeftX = DisplatUtils.getPhoneWidth(getContext()) / 2 - DisplatUtils.dp2px(getContext(), 1);
        // The two sides start 3 dp apart around the screen center: left at center minus 1 dp,
        // right at center plus 2 dp.
        firstRightX = DisplatUtils.getPhoneWidth(getContext()) / 2 + DisplatUtils.dp2px(getContext(), 2);
        //左侧每个线的x坐标
        nextLeftX = firstLeftX;
        // Left bars step outward toward smaller x, and every height slot starts at minHeight, so
        // each list holds exactly rectNum / 2 entries.
        for (int i = 0; i < rectNum / 2; i++) {
            Line line = new Line();
            line.top.x = nextLeftX;
            line.top.y = (int) (lineCenter - minHeight / 2);
            line.bottom.x = line.top.x;
            line.bottom.y = (int) (line.top.y + minHeight);
            leftList.add(line);
            nextLeftX = nextLeftX - pad - soundRectWidth;
            leftHeightArray.add(minHeight);
        }
        int nextRightX = firstRightX;
        // Right bars mirror the left ones, stepping toward larger x.
        for (int i = 0; i < rectNum / 2; i++) {
            Line line = new Line();

            line.top.x = nextRightX;
            line.top.y = (int) (lineCenter - minHeight / 2);
            line.bottom.x = line.top.x;
            line.bottom.y = (int) (line.top.y + minHeight);
            rightList.add(line);
            nextRightX = nextRightX + pad + soundRectWidth;
            rightHeightArray.add(minHeight);
        }

        // Both ends meet at the center, so the line starts with zero length.
        initPoint();
        leftAn = ValueAnimator.ofInt(left.x, 0);
        rightAn = ValueAnimator.ofInt(right.x, DisplatUtils.getPhoneWidth(getContext()));
        leftAn.setDuration(maxTime).setInterpolator(new DecelerateInterpolator());
        rightAn.setDuration(maxTime).setInterpolator(new DecelerateInterpolator());
        // Only leftAn invalidates; the two run together, so its redraws also show right.x and any
        // hint change.
        leftAn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                left.x = (int) animation.getAnimatedValue();
                invalidate();
            }
        });
        rightAn.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                right.x = (int) animation.getAnimatedValue();
            }
        });

    }

    private void initPoint() {
        left.x = DisplatUtils.getPhoneWidth(getContext()) / 2;
        right.x = DisplatUtils.getPhoneWidth(getContext()) / 2;
        left.y = lineCenter;
        right.y = lineCenter;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void initRecord() {
        // Opened on the microphone with the same format BUFFER_SIZE was computed for, then handed
        // to record() to start reading.
        mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
                SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_DEFAULT,
                AudioFormat.ENCODING_PCM_16BIT, BUFFER_SIZE);
        record();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawLine(left.x, left.y, right.x, right.y, paint);
        drawTextHint(canvas);
    }

    /**
     * 绘制声音线
     *
     * @param canvas
     */
    private void drawSoundLine(Canvas canvas) {
        // Index i of each height list belongs to bar i of the matching Line list; each bar is
        // centered on lineCenter, and only the x of its Line points is used.
        for (int i = 0; i < rectNum / 2; i++) {
            canvas.drawLine(leftList.get(i).top.x, lineCenter - leftHeightArray.get(i) / 2, leftList.get(i).bottom.x, lineCenter + leftHeightArray.get(i) / 2, paint);
        }
        for (int i = 0; i < rectNum / 2; i++) {
            canvas.drawLine(rightList.get(i).top.x, lineCenter - rightHeightArray.get(i) / 2, rightList.get(i).bottom.x, lineCenter + rightHeightArray.get(i) / 2, paint);
        }
    }

    private void drawTextHint(Canvas canvas) {
        // Measured on every draw so that the horizontal centering follows nowHint when it changes.
        textPaint.getTextBounds(nowHint, 0, nowHint.length(), textRect);
        canvas.drawText(nowHint, getWidth() / 2f - textRect.width() / 2, textRect.height() / 2f + getPaddingTop() - fontMetrics.descent + (fontMetrics.bottom - fontMetrics.top) / 2, textPaint);
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Only VISIBLE and GONE act here; INVISIBLE changes nothing beyond the superclass.
        if (visibility == VISIBLE) {
            startAnim();
            //修改文字Hint
            timer = new CountDownTimer(maxTime, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Ticks come about once a second. In the last 5 s the hint becomes the whole
                    // seconds left followed by fixed text; for example, 4300 ms left gives 4.
                    if (millisUntilFinished <= 5 * 1000) {
                        nowHint = millisUntilFinished / 1000 + "s后自动发送";
                    }
                }

                @Override
                public void onFinish() {
                    timer = null;
                }
            };
            timer.start();
            // Set after the timer starts, so this hint stays until the countdown's last 5 s; it
            // appears through leftAn's redraws, not by itself.
            nowHint = recordingHint;
            isGetVoiceRun = true;
            startTime = System.currentTimeMillis();
            //设置录音最大时间
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
            // The 60 seconds here matches maxTime, so change both together. The task runs on its
            // own thread (which ends after it) and posts only if the view is still visible; hiding
            // the view cancels it.
            scheduledExecutorService.schedule(new Runnable() {
                @Override
                public void run() {
                    if (getVisibility() == VISIBLE) {
                        isGetVoiceRun = false;
                        EventBus.getDefault().post(new SoundRectViewEvent());
                    }
                }
            }, 60, TimeUnit.SECONDS);
            // shutdown refuses new tasks but still runs the one already scheduled; shutdownNow on
            // GONE is what drops it.
            scheduledExecutorService.shutdown();


        } else if (visibility == GONE) {
            if (timer != null) {
                timer.cancel();
            }
            if (scheduledExecutorService != null) {
                scheduledExecutorService.shutdownNow();
            }
            // Collapses the line back to the center for the next show.
            initPoint();
            // Ends the loops in record() and setDb after their current pass.
            isGetVoiceRun = false;
        }
    }

    private void startAnim() {
        leftAn.start();
        rightAn.start();
    }

    private void record() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Recording starts on this thread, and each read blocks until data arrives, which
                // paces the loop.
                mAudioRecord.startRecording();
                short[] buffer = new short[BUFFER_SIZE];
                while (isGetVoiceRun) {
                    //r是实际读取的数据长度，一般而言r会小于buffersize
                    int r = mAudioRecord.read(buffer, 0, BUFFER_SIZE);
                    // v collects the sum of squares, and volume is 10·log10 of the mean square.
                    // For example, a full read of samples that all equal 100 gives 10·log10(10000)
                    // = 40 dB.
                    long v = 0;
                    // 将 buffer 内容取出，进行平方和运算
                    for (int i = 0; i < buffer.length; i++) {
                        // Each square fits in an int (at most 32768² = 1,073,741,824) and is added
                        // into a long.
                        v += buffer[i] * buffer[i];
                    }
                    // 平方和除以数据长度，得到音量大小
                    double volume = 10 * Math.log10(v / (double) r);
                    Log.d(TAG, "分贝值:" + volume);
                    handlerDb((float) volume);
                }
            }
        }).start();
    }

    /**
     * Alternative level source. It polls RecordManager on a new thread, once per sample, until
     * isGetVoiceRun turns false.
     */
    public void setDb() {
        // The recording's manager, taken once: after a send releases it, asking getInstance here
        // would make a new recorder on this thread that nobody releases.
        final RecordManager recordManager = RecordManager.getInstance();
        // A single-thread executor gives the polling loop its own thread.
        ExecutorService dbThread = Executors.newSingleThreadExecutor();
        dbThread.execute(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                while (isGetVoiceRun) {
                    handlerDb(recordManager.getDb());
                    // RecordManager samples every 100 ms: reading faster only repeats its level and
                    // floods the main thread with redraws.
                    SystemClock.sleep(100);
                }
            }
        });
        // The thread ends once the loop does.
        dbThread.shutdown();

    }

    /**
     * Inserts at index 1, so index 0 keeps its first height and each new value pushes older ones
     * one slot outward; the outermost drops off, so each list keeps the rectNum / 2 entries that
     * drawing reads. Levels at or below 30 dB give minHeight and levels at or above 80 dB give
     * maxHeigth. Between them the height is linear, so 55 dB gives 25 * avarDbHeight.
     */
    private void handlerDb(float db) {
        this.db = db;
        if (this.db <= minDb) {
            leftHeightArray.add(1, minHeight);
            rightHeightArray.add(1, minHeight);
        } else if (this.db >= maxDb) {
            leftHeightArray.add(1, maxHeigth);
            rightHeightArray.add(1, maxHeigth);
        } else {
            leftHeightArray.add(1, (this.db - minDb) * avarDbHeight);
            rightHeightArray.add(1, (this.db - minDb) * avarDbHeight);
        }
        leftHeightArray.remove(leftHeightArray.size() - 1);
        rightHeightArray.remove(rightHeightArray.size() - 1);
        Log.e(TAG, "height:" + (this.db - minDb) * avarDbHeight);
        // postInvalidate rather than invalidate because handlerDb runs on the sampling threads,
        // not the UI thread.
        postInvalidate();
    }

    class Line {
        /**
         * Bar end points; drawing takes x from them and works out y from the height lists.
         */
        public Point top = new Point();
        public Point bottom = new Point();
    }


    /**
     * 显示上划取消
     */
    public void showScrollCancel() {
        // Only the text changes, with no redraw request; it shows on the next frame, which leftAn
        // drives while recording.
        nowHint = cancelHint;
    }

    /**
     * 显示小于最短时长
     */
    public void showShortHint() {
        nowHint = shortHint;
    }

    /**
     * 显示按住说话
     */
    public void showPressHint() {
        nowHint = pressHint;
    }

    /**
     * 显示正在录音
     */
    public void showRecordHint() {
        nowHint = recordingHint;
    }
}
