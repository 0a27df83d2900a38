/*
 * Animates filled circles that grow outward from the view's center and fade, with up to three
 * layers alive at once. Each layer is a radius offset and an alpha stored at the same index of two
 * parallel lists. Every onDraw draws all layers and advances them, may start a new layer, drops
 * the oldest once it is finished, and then schedules the next frame with postInvalidateDelayed.
 * The animation therefore keeps itself running for as long as the view is drawn. onSizeChanged
 * keeps the center in the middle of the view.
 */
package com.vivo.smartmultiwindow.freeform.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.vivo.smartmultiwindow.R;

import java.util.ArrayList;
import java.util.List;

public class RippleView extends View {

    private int startRadius = 20;//默认起始半径
    private int step = 2;//默认步进距离
    private int maxRadius = 58;//默认终止半径，半径大于此值时消失
    private int frameDelay = 50;//默认重绘间隔

    private float centerX;
    private float centerY;//圆心坐标

    private Paint paint;
    private List<Integer> alphas = new ArrayList<>();
    /**
     * Each entry is an offset added to startRadius, not the drawn radius. alphas holds the alpha
     * of the layer at the same index, so both lists must always be added to and removed from
     * together.
     */
    private List<Integer> radii = new ArrayList<>(); //记录所有层的半径

    public RippleView(Context context, AttributeSet attributeSet){
        super(context,attributeSet);
        initAttributes(attributeSet,0);

    }
    public RippleView(Context context, AttributeSet attributeSet, int defStyle){
        super(context, attributeSet, defStyle);
        initAttributes(attributeSet,defStyle);

    }

    private void initAttributes(AttributeSet attrs, int defStyle) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.RippleView, defStyle, 0);
        startRadius = typedArray.getInt(3, startRadius);
        maxRadius = typedArray.getInt(2, maxRadius);
        int srcRippleColor = typedArray.getColor(0, getContext().getColor(R.color.freeform_resize_guide_ripple_color));
        int startRippleColor = typedArray.getColor(4, getContext().getColor(R.color.freeform_resize_guide_ripple_color));
        step = typedArray.getInt(1, step);
        typedArray.recycle();

        // Starts with one layer at offset 0 and full alpha. onDraw reads both the first and the
        // last entries, so the lists must never be empty.
        alphas.add(255); //索引为0的透明度为255
        radii.add(0); //索引为0的初始半径为0

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setAlpha(255);//初始不透明
        paint.setColor(startRippleColor);//初始设置为xml中写的颜色
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        for(int i=0; i<radii.size(); i++){

            int curAlpha = alphas.get(i);//索引i的透明度
            // setAlpha keeps the RGB of startRippleColor and swaps only the alpha for each layer.
            paint.setAlpha(curAlpha);
            int curRadius = radii.get(i); //索引i的半径
            int radius = startRadius + curRadius;
            canvas.drawCircle(centerX, centerY, radius, paint);

            // With the defaults (step 2, maxRadius 58), a layer holds alpha 255 while its offset
            // is at most 19. From offset 20 to 56 it loses 12 per frame, ending at 27 when it
            // stops at offset 58 (drawn radius 78). Alpha never drops below 1, so growth stops by
            // radius, not by alpha.
            if(curAlpha > 0 && curRadius < maxRadius){//当前透明度大于0 并且 当前半径小于边界值
                int newAlpha;
                if(curRadius <= maxRadius/3){//半径较小时，半径越大，透明度越大
                    newAlpha = curAlpha+step * 13;
                    if(newAlpha > 255){//透明度不超过255
                        newAlpha = 255;
                    }
                } else {//半径较大时，半径越大，透明度越小，最小为1
                    newAlpha = (curAlpha - step * 6 > 0) ? (curAlpha - step * 6) : 1;
                }

                alphas.set(i, newAlpha);//保存索引i的新透明度
                radii.set(i, curRadius+step);//保存索引i的新半径
            }
        }

        // A new layer starts once the newest offset passes 58 × 0.4 = 23.2, which happens at 24
        // after twelve frames. The size check caps the rings at three.
        if(radii.get(radii.size()-1) > maxRadius*0.4f && radii.size() <= 2){//最新一层的半径超过最大值的一定比例
            radii.add(0);//添加下一层的半径
            alphas.add(255);//添加下一层的透明度
        }

        // This runs after the add above, so for a positive maxRadius a lone finished layer gets a
        // successor before it is removed and the lists never empty. Only one layer is removed per
        // frame.
        if(radii.get(0) >= maxRadius){//如果最早一层的半径达到最大半径就删除
            alphas.remove(0);
            radii.remove(0);
        }

        postInvalidateDelayed(frameDelay);//间隔frameDelay时间之后重绘

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        centerX = w/2f;
        centerY = h/2f;
    }


}
