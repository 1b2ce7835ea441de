/*
 * Arranges LiveView tiles over the whole screen in fixed grids chosen by child count. The default
 * RelativeLayout layout runs first, then entries 1 to count-1 of vlList are moved by their list
 * index, and entry 0 keeps its default place. setVlList must be called before layout with at least
 * getChildCount() entries whenever the count is 3 to 9. All bounds use integer division, so each
 * division truncates before any multiplication.
 */
package sj.im.iron.zego.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import java.util.List;

import sj.im.iron.utils.DisplatUtils;

public class VLContainer extends RelativeLayout {

    /**
     * The screen size is read once in each constructor and does not follow this view's own l, t,
     * r, b bounds.
     */
    int width;
    int height;
    List<LiveView> vlList;

    public void setVlList(List<LiveView> vlList) {
        this.vlList=vlList;
    }

    public VLContainer(Context context) {
        super(context);
        width= DisplatUtils.getPhoneWidth(context);
        height= DisplatUtils.getPhoneHeight(context);
    }

    public VLContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        width= DisplatUtils.getPhoneWidth(context);
        height= DisplatUtils.getPhoneHeight(context);
    }

    public VLContainer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        width= DisplatUtils.getPhoneWidth(context);
        height= DisplatUtils.getPhoneHeight(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Counts outside 3 to 9, including 1 and 2, keep the positions set by super.onLayout.
        switch (getChildCount()){

            case 3:
                //两个视频上下各占一半
                vlList.get(1).layout(0,0,width,height/2);
                vlList.get(2).layout(0,height/2,width,height);
                break;
            case 4:
                //3个视频一个有2/5，剩下两个每个有一半长方形
                vlList.get(1).layout(0,0,width,height/5*2);
                vlList.get(2).layout(0,height/5*2,width/2,height);
                vlList.get(3).layout(width/2,height/5*2,width,height);
                break;
            case 5:
                //四个视频都是1/4
                vlList.get(1).layout(0,0,width/2,height/2);
                vlList.get(2).layout(width/2,0,width,height/2);
                vlList.get(3).layout(0,height/2,width/2,height);
                vlList.get(4).layout(width/2,height/2,width,height);
                break;
            case 6:
                //一个占2/5，剩下四个平分其余部分
                vlList.get(1).layout(0,0,width,height/5*2);
                // With height 1920 the middle boundary is (1920-768)/2+768 = 576+768 = 1344, so
                // the two rows are 768–1344 and 1344–1920.
                vlList.get(2).layout(0,height/5*2,width/2,(height-height/5*2)/2+height/5*2);
                vlList.get(3).layout(width/2,height/5*2,width,(height-height/5*2)/2+height/5*2);
                vlList.get(4).layout(0,(height-height/5*2)/2+height/5*2,width/2,height);
                vlList.get(5).layout(width/2,(height-height/5*2)/2+height/5*2,width,height);
                break;
            case 7:
                //6个视频这个有1/3显示
                vlList.get(1).layout(0,0,width/2,height/3);
                vlList.get(2).layout(width/2,0,width,height/3);
                vlList.get(3).layout(0,height/3,width/2,height/3*2);
                vlList.get(4).layout(width/2,height/3,width,height/3*2);
                vlList.get(5).layout(0,height/3*2,width/2,height);
                vlList.get(6).layout(width/2,height/3*2,width,height);
                break;
            case 8:
                //7个视频，一个占3/8，剩下六个平分其余部分
                vlList.get(1).layout(0,0,width,height/8*3);
                vlList.get(2).layout(0,height/8*3,width/2,height/8*3+(height/8*5)/3);
                vlList.get(3).layout(width/2,height/8*3,width,height/8*3+(height/8*5)/3);
                vlList.get(4).layout(0,height/8*3+(height/8*5)/3,width/2,height/8*3+(height/8*5)/3*2);
                vlList.get(5).layout(width/2,height/8*3+(height/8*5)/3,width,height/8*3+(height/8*5)/3*2);
                vlList.get(6).layout(0,height/8*3+(height/8*5)/3*2,width/2,height);
                vlList.get(7).layout(width/2,height/8*3+(height/8*5)/3*2,width,height);
                break;
            case 9:
                //8个视频按两列四行显示
                vlList.get(1).layout(0,0,width/2,height/4);
                vlList.get(2).layout(width/2,0,width,height/4);
                vlList.get(3).layout(0,height/4,width/2,height/2);
                vlList.get(4).layout(width/2,height/4,width,height/2);
                vlList.get(5).layout(0,height/2,width/2,height/4*3);
                vlList.get(6).layout(width/2,height/2,width,height/4*3);
                vlList.get(7).layout(0,height/4*3,width/2,height);
                vlList.get(8).layout(width/2,height/4*3,width,height);
                break;
        }

    }
}
