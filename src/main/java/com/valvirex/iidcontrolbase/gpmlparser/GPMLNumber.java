/*
 * Holds separate int, float and double slots; each constructor fills one and leaves the others at
 * zero. The mutable int slot also serves as a shared read cursor that readers advance through
 * setInt.
 */
package com.valvirex.iidcontrolbase.gpmlparser;

public class GPMLNumber {
    int numberInt = 0;
    float numberFloat = 0.0f;
    double numberDouble = 0.0;

    public GPMLNumber(double numberDouble) {
        super();
        this.numberDouble = numberDouble;
    }

    public GPMLNumber(float numberFloat) {
        super();
        this.numberFloat = numberFloat;
    }

    public GPMLNumber(int numberInt) {
        super();
        this.numberInt = numberInt;
    }

    public GPMLNumber(long numberInt) {
        super();
        // The cast keeps the low 32 bits, so 4294967295 becomes -1.
        this.numberInt = (int) numberInt;
    }

    public int intValue() {
        return this.numberInt;
    }

    public float floatValue() {
        return this.numberFloat;
    }

    public double doubleValue() {
        return this.numberDouble;
    }

    public void setInt(int seek) {
        this.numberInt = seek;
    }

    public void setNumberFloat(float n) {
        this.numberFloat = n;
    }

    public void setNumberDouble(double n) {
        this.numberDouble = n;
    }
}
