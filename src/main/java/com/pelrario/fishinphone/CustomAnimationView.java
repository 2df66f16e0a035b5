/*
 * Custom view that animates up to three AnimalSpawner sprites and redraws itself on a timer.
 * setTypeGame and setHitListener must be called before initSprites, because initSprites reads both
 * when it creates the spawners. In game mode all three spawners are created; otherwise stored
 * preferences choose them. onDraw draws each existing spawner while running and reschedules itself
 * every `speed` ms. In game mode, touches go to each spawner and the hit count is reported to the
 * listener.
 */
package com.pelrario.fishinphone;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.pelrario.fishinphone.utils.PreferenceStore;
import com.pelrario.fishinphone.utils.SelectionListener;

public class CustomAnimationView extends View {

    /**
     * Each spawner field stays null until initSprites creates it, so every method null-checks
     * before use.
     */
    private AnimalSpawner bugSprite;

    private AnimalSpawner sprite1;
    private AnimalSpawner sprite2;

    private int viewWidth,viewHeight;
    /**
     * Delay in milliseconds between redraws; 12 ms aims at roughly 83 frames per second.
     */
    private long speed=12;

    private boolean gameModeRunning=true;

    private SelectionListener hitListener;
    private boolean typeGame;

    public CustomAnimationView(Context context){
        super(context);

    }

    public CustomAnimationView(Context context, AttributeSet attrs){
        super(context,attrs);
    }

    public CustomAnimationView(Context context, AttributeSet attrs, int defStyle){
        super(context,attrs,defStyle);

    }

    public CustomAnimationView(Context context,AttributeSet attrs,int defStyleAttr,int defStyleRes){
        super(context,attrs,defStyleAttr,defStyleRes);
    }

    public void resetSprites()
    {
        if(bugSprite!=null)bugSprite.release();
    }

    /**
     * The listener is handed to each spawner at creation, so a later setHitListener call does not
     * reach spawners that already exist. The numeric arguments to start differ only between the
     * bug spawner and the two other sprites.
     */
    public void initSprites(int w, int h){
        //create the sprites
        viewWidth=w;
        viewHeight=h;

        if(typeGame){

            bugSprite= new AnimalSpawner(true);
            bugSprite.setListener(hitListener);
            bugSprite.start(getContext(),R.drawable.green_bug, viewWidth, viewHeight,3,8,6,47,typeGame);

            sprite1= new AnimalSpawner(true);
            sprite1.setListener(hitListener);
            sprite1.start(getContext(),R.drawable.animal_sprite_1, viewWidth, viewHeight,6,8,6,47,typeGame);

            sprite2= new AnimalSpawner(true);
            sprite2.setListener(hitListener);
            sprite2.start(getContext(),R.drawable.animal_sprite2, viewWidth, viewHeight,6,6,5,29,typeGame);
        }
        else{

            // Each preference adds its own spawner independently, so any combination of the three
            // can appear.
            if(PreferenceStore.isGreenBugSelected(getContext())){
                bugSprite= new AnimalSpawner(true);
                bugSprite.setListener(hitListener);
                bugSprite.start(getContext(),R.drawable.green_bug, viewWidth, viewHeight,3,8,6,47,typeGame);
            }
            if(PreferenceStore.isSpriteOneSelected(getContext())){
                sprite1= new AnimalSpawner(true);
                sprite1.setListener(hitListener);
                sprite1.start(getContext(),R.drawable.animal_sprite_1, viewWidth, viewHeight,6,8,6,47,typeGame);
            }
            if(PreferenceStore.isSpriteTwoSelected(getContext())){
                sprite2= new AnimalSpawner(true);
                sprite2.setListener(hitListener);
                sprite2.start(getContext(),R.drawable.animal_sprite2, viewWidth, viewHeight,6,6,5,29,typeGame);
            }
            // nothing selected: show all sprites
            if(!PreferenceStore.isFirstOtherAnimalSelected(getContext()) && !PreferenceStore.isGreenBugSelected(getContext())
                    && !PreferenceStore.isSecondOtherAnimalSelected(getContext())
                    && !PreferenceStore.isSpriteOneSelected(getContext()) && !PreferenceStore.isSpriteTwoSelected(getContext())) {
                // The fallback also requires both "other animal" preferences to be unset. If only
                // one of those is selected, none of these three spawners is created and the view
                // draws nothing.
                bugSprite= new AnimalSpawner(true);
                bugSprite.setListener(hitListener);
                bugSprite.start(getContext(),R.drawable.green_bug, viewWidth, viewHeight,3,8,6,47,typeGame);

                sprite1= new AnimalSpawner(true);
                sprite1.setListener(hitListener);
                sprite1.start(getContext(),R.drawable.animal_sprite_1, viewWidth, viewHeight,6,8,6,47,typeGame);

                sprite2= new AnimalSpawner(true);
                sprite2.setListener(hitListener);
                sprite2.start(getContext(),R.drawable.animal_sprite2, viewWidth, viewHeight,6,6,5,29,typeGame);
            }


        }



        // The first invalidate triggers onDraw, which then keeps the redraw loop going by itself.
        invalidate();
    }




    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);

        //draw sprites if gameMode is running
        if(gameModeRunning){

            //draw bug
            if(bugSprite!=null)bugSprite.draw(canvas);

            if(sprite1!=null)sprite1.draw(canvas);
            if(sprite2!=null)sprite2.draw(canvas);
        }

        // Rescheduled even when gameModeRunning is false, so a paused view keeps looping but draws
        // no sprites.
        postInvalidateDelayed(speed);

    }



    @Override
    public boolean onTouchEvent(MotionEvent event){

        //detect user touches
        if(typeGame){
        // Counts how many spawners claim this event, from 0 to 3. For example, a touch over the
        // bug and sprite2 reports 2. The listener is told on every event, including 0.
        int hits=0;

        if(bugSprite!=null){
            if(bugSprite.onTouch(event)){
                hits++;
            }
        }
        if(sprite1!=null){
            if(sprite1.onTouch(event)){
                hits++;
            }
        }
        if(sprite2!=null){
            if(sprite2.onTouch(event)){
                hits++;
            }
        }

        //tell listener about it
        if(hitListener!=null){
            hitListener.onSelected(hits);
        }
    }

        // Always returns true so the view keeps receiving the rest of each touch gesture.
        return true;
    }

    //setter for gameMode
    public void setGameModeRunning(boolean b){
        // The flag gates drawing in onDraw, and each existing spawner is also told so it can pause
        // or resume.
        gameModeRunning=b;

        if(bugSprite!=null){
            bugSprite.setRunning(b);
        }
        if(sprite1!=null){
            sprite1.setRunning(b);
        }
        if(sprite2!=null){
            sprite2.setRunning(b);
        }
    }

    //set the listener
    public void setHitListener(SelectionListener listener){
        hitListener=listener;
    }

    /**
     * A new value takes effect the next time onDraw schedules a redraw.
     */
    public void setSpeed(long speed) {
        this.speed = speed;
    }

    public void setTypeGame(boolean typeGame) {
        this.typeGame = typeGame;
    }


}
