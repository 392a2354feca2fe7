/*
 * Keeps a long counter with optional bounds and changes it from clicks and long presses on views
 * given in a Config. A click steps once in place; a long click sets the shared state field and
 * posts repeater, which steps the same way and reposts itself every delay milliseconds until a
 * touch listener resets state to STATIC. Listeners learn only that a step happened, not the new
 * value.
 */
package com.almeren.client.widgets;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

/**
 * Binds increment, decrement and reset views to a counter. A tap steps once, and a long press
 * repeats every delay milliseconds until the finger lifts or the gesture is cancelled.
 */
public final class CounterHandler {

    /**
     * Created with no arguments, it binds to the looper of the constructing thread, so the repeat
     * loop runs there; construct this object on a thread with a looper, normally the UI thread.
     */
    final Handler handler = new Handler();
    /**
     * -1 means no lower bound, so -1 itself cannot serve as a limit; the same holds for maximum.
     */
    private long minimum = -1;
    private long maximum = -1;
    private long value = 0;
    private long step = 1;
    int delay = 50;
    private boolean wrap = false;
    private CounterListener listener;
    /**
     * Shared by the long-click listeners, the touch listeners and repeater, which checks it on
     * every run.
     */
    CounterState state = CounterState.STATIC;
    // action repeater
    Runnable repeater = new Runnable() {
        @Override
        public void run() {
            switch (state) {
                case AUTODECREMENT: {
                    long proposedValue = value;
                    // Worked example with minimum 0, maximum 10, step 3: value 1 gives 1 - 3 = -2,
                    // below 0, so wrap jumps to 10; without wrap the value stays 1 while decrement
                    // still fires.
                    if (minimum == -1 || (proposedValue - step) >= minimum) {
                        proposedValue -= step;
                    } else if (wrap) {
                        proposedValue = maximum == -1 ? 0 : maximum;
                    }

                    // Without a listener the value is not changed either.
                    if (listener != null) {
                        value = proposedValue;
                        listener.decrement();
                    }
                }
                break;
                case AUTOINCREMENT: {
                    long proposedValue = value;
                    if (maximum == -1 || (proposedValue + step) <= maximum) {
                        proposedValue += step;
                    } else if (wrap) {
                        // Stepping past maximum wraps to minimum, or to 0 when there is no lower
                        // bound.
                        proposedValue = minimum == -1 ? 0 : minimum;
                    }

                    if (listener != null) {
                        value = proposedValue;
                        listener.increment();
                    }
                }
                break;
                default:
                    // no default action
            }

            // The repeater posts itself again while state is not STATIC. ACTION_UP or ACTION_CANCEL
            // on a button sets STATIC and ends the loop.
            if (CounterState.STATIC != state) {
                // repeat action
                handler.postDelayed(this, delay);
            }
        }
    };

    private View incrementView;
    private View decrementView;
    private View resetView;

    // The second argument is ignored
    public CounterHandler(Config config, byte marker) {
        this(config);
    }

    /**
     * All three views in the config must be set, since each gets a listener here.
     */
    public CounterHandler(Config config) {
        incrementView = config.incrementView;
        decrementView = config.decrementView;
        resetView = config.resetView;
        minimum = config.minimum;
        maximum = config.maximum;
        value = config.value;
        step = config.step;
        delay = config.delay;
        wrap = config.wrap;
        listener = config.listener;

        // setup touch listeners
        decrementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long proposedValue = value;
                if (minimum == -1 || (proposedValue - step) >= minimum) {
                    proposedValue -= step;
                } else if (wrap) {
                    proposedValue = maximum == -1 ? 0 : maximum;
                }

                if (listener != null) {
                    value = proposedValue;
                    listener.decrement();
                }
            }
        });

        decrementView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                state = CounterState.AUTODECREMENT;
                handler.postDelayed(repeater, delay);
                // Returning false leaves the long press unconsumed, so the platform still delivers
                // a click on release and the counter takes one extra step.
                return false;
            }
        });

        decrementView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP
                        || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    state = CounterState.STATIC;
                }
                // Returning false lets the view's own click and long-click handling still run.
                return false;
            }
        });

        incrementView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                long proposedValue = value;
                if (maximum == -1 || (proposedValue + step) <= maximum) {
                    proposedValue += step;
                } else if (wrap) {
                    proposedValue = minimum == -1 ? 0 : minimum;
                }

                if (listener != null) {
                    value = proposedValue;
                    listener.increment();
                }
            }
        });

        incrementView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                state = CounterState.AUTOINCREMENT;
                handler.postDelayed(repeater, delay);
                return false;
            }
        });

        incrementView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP
                        || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    state = CounterState.STATIC;
                }
                return false;
            }
        });

        // The reset view only stops a running repeat; it changes no value.
        resetView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP
                        || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    state = CounterState.STATIC;
                }
                return false;
            }
        });
    }

    /**
     * Called after value has been updated; the new value is not passed.
     */
    public interface CounterListener {
        void increment();

        void decrement();
    }

    public final static class Config {

        public View incrementView;
        public View decrementView;
        public View resetView;
        /**
         * Defaults match the handler's own: no bounds, start at 0, step 1, 50 ms repeat delay, no
         * wrap.
         */
        public long minimum = -1;
        public long maximum = -1;
        public long value = 0;
        public long step = 1;
        public int delay = 50;
        public boolean wrap = false;
        public CounterListener listener;
    }

    enum CounterState {
        AUTODECREMENT, STATIC, AUTOINCREMENT
    }
}
