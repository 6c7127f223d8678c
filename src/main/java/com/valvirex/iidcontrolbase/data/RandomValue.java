/*
 * Produces demo values. The no-argument method follows one of three shapes picked at construction:
 * a sine from 75000 to 125000 in steps of 1000, a ramp that rises and falls alternately every 100
 * steps, or a square wave of 0 and 10000 switching every 25 steps. The limit overload returns a
 * random 0..limit, renewed every 30 calls; both methods advance the same step.
 */
package com.valvirex.iidcontrolbase.data;

import java.util.Random;

/**
 * Class use to generate example data
 */

public class RandomValue {
    private int step = 1;
    private int old;

    private final int plotForm;

    public RandomValue(){
        plotForm = new Random().nextInt(3);
    }

    public int getNextValue(){
        this.step ++;
        switch (plotForm){
            case 0:
                return (int) (25 * Math.sin((double) step / 25.0) + 100) * 1000;
            case 1:
                if(((step/100) & 1) == 1)
                    return ((step % 100) * 10 * 1000) + 100;
                else
                    return  ((step % 100) * (-10) + 1000) * 1000 + 100;
            case 2:
                if(((step / 25) & 1) == 1)
                    return 10000;
                else
                    return 0;
            default:
                return (int) (25 * Math.sin((double) step / 25.0) + 100) * 1000;
        }
    }

    public int getNextValue(int limit){
        step ++;
        if(step % 30 == 0){
            old = new Random().nextInt(limit + 1);
        }
        return old;
    }
}
