/*
 * Draws a vertical stack of bars marking which of totalCategory categories is selected, and moves
 * the selection on each tap. onDraw paints the selected bar centered in a boxSize square.
 * drawForward then adds one bar below it per later category, and drawBackward one bar above per
 * earlier category. Each bar is narrower and fainter the farther it sits from the center. A click
 * advances currentCategory, wrapping from the last back to 0, notifies the CategoryListener and
 * redraws. The size fields are static, so all instances share the dimensions read by the most
 * recently constructed one.
 */
package com.ev.vision.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.ev.hooahapp.R;

public class CameraTemplateChooser extends View {

    private static int itemSize;
    private static int gapSize;
    private static int boxSize;
    private static int halfGap;     //间隙的一半
    private static int gapStep;       //item间隔的变化量用 white bar的宽度来记，

    private Paint paint;

    private int totalCategory = 4;
    private int currentCategory = 0;

    private Context context;

    private CategoryListener categoryListener;


    /**
     * Reads the three sizes from dimension resources and derives gapStep and halfGap from gapSize.
     * The byte argument is never read.
     */
    private CameraTemplateChooser(Context context, AttributeSet attrs, byte b) {
        super(context, attrs, 0);
        this.context = context;

        itemSize = this.context.getResources().getDimensionPixelSize(R.dimen.size_30dp);
        gapSize = this.context.getResources().getDimensionPixelSize(R.dimen.size_4dp);
        boxSize = this.context.getResources().getDimensionPixelSize(R.dimen.size_55dp);
        gapStep = gapSize;
        halfGap = gapSize / 2;

        paint = new Paint();
        paint.setColor(0xfff65a41);
        paint.setAntiAlias(true);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With totalCategory 4, taps cycle 0, 1, 2, 3, 0.
                if (currentCategory < totalCategory - 1){
                    currentCategory++;
                }else {
                    currentCategory = 0;
                }

                if (categoryListener != null){
                    categoryListener.onCategorySelected(currentCategory);
                }
                invalidate();
            }
        });
    }


    public CameraTemplateChooser(Context context, AttributeSet attrs) {
        this(context, attrs, (byte)0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        Rect whiteItem = new Rect();
        // The selected bar is itemSize wide and gapSize tall, centered on the box. With boxSize
        // 55, itemSize 30 and gapSize 4 px it spans left 12, right 42, top 25, bottom 29.
        whiteItem.left = (boxSize - itemSize) / 2;
        whiteItem.top = boxSize / 2 - gapSize / 2;
        whiteItem.right = (boxSize - itemSize) / 2 + itemSize;
        whiteItem.bottom = boxSize / 2 - gapSize / 2 + gapSize;


        canvas.drawRect(whiteItem, paint);
        drawForward(canvas);
        drawBackward(canvas);
    }



    private void drawForward(Canvas canvas){

        if (currentCategory < totalCategory -1){

           for(int j = 1; j < totalCategory - currentCategory; j++){
               drawItem(canvas, j, true);
           }
        }
    }

    private void drawBackward(Canvas canvas){
        if (currentCategory > 0){

            for (int i = 1; i < currentCategory + 1; i++){
                drawItem(canvas, i, false);
            }
        }
    }


    /**
     *
     * @param canvas
     * @param i         在 i 的位置绘制
     * @param forward  true:向前 false:向后
     */
    private static void drawItem(Canvas canvas, int i, boolean forward){
        // The distance of bar i's center from the box center grows by gapStep + halfGap per step.
        // With gapSize 4 (halfGap 2, gapStep 4) this gives 7, 13, 19, 25 and 31 for i = 1 to 5.
        int offset =  gapSize / 2 + halfGap / 2 + i * gapStep + (i - 1) * halfGap;
        // A bar whose center would pass the box edge is not drawn. With boxSize 55 the limit is 27
        // - 1 = 26, so i = 5 (offset 31) is skipped and at most four bars show on each side.
        if (offset > boxSize / 2 - halfGap / 2){
            return;
        }

        Rect rect = new Rect();
        // Bar i is itemWidth(i) wide and centered horizontally. For i = 1 with itemSize 30 that is
        // 24 px, spanning 15 to 39.
        rect.left = boxSize / 2 - itemWidth(i) / 2;
        rect.right = boxSize / 2 - itemWidth(i) / 2 + itemWidth(i);
        if (forward){
            // Each side bar is halfGap tall. Forward bars sit below the center and backward bars
            // above it.
            rect.top = boxSize / 2 + offset - halfGap / 2;
            rect.bottom = boxSize / 2 + offset + halfGap / 2;
        }else {
            rect.top = boxSize / 2 - offset - halfGap / 2;
            rect.bottom = boxSize / 2 - offset + halfGap / 2;
        }
        canvas.drawRect(rect, createPaint(i));
    }

    /**
     * Neither setter clamps its value or calls the CategoryListener; they only store the value and
     * redraw.
     */
    public void setTotalCategory(int totalCategory) {
        this.totalCategory = totalCategory;
        invalidate();
    }

    public void setCurrentCategory(int category) {
        this.currentCategory = category;
        invalidate();
    }



    private static Paint createPaint(int i){
        Paint paint = new Paint();
        paint.setColor(0xfff65a41);
        paint.setAntiAlias(true);

        // A new Paint is built for every bar on every draw. Alpha steps down by about 51 per
        // position, and positions above 4 get alpha 1.
        if (i == 0){
            paint.setAlpha(255);
        }else if( i == 1){
            paint.setAlpha(204);
        }else if( i == 2){
            paint.setAlpha(154);
        }else if( i == 3){
            paint.setAlpha(102);
        }else if( i == 4){
            paint.setAlpha(51);
        }else {
            paint.setAlpha(1);
        }

        return paint;
    }


    //根据i返回 item的宽度
    private static int itemWidth(int i){
        // Width shrinks by a fifth of itemSize per position. It reaches 0 at i = 5.
        return (int) (itemSize * (1 - i * 0.2));
    }

    //设置接口 显示当前i index
    public interface CategoryListener{
        void onCategorySelected(int category);
    }

    public void setCategoryListener(CategoryListener categoryListener){
        this.categoryListener = categoryListener;
    }
}
