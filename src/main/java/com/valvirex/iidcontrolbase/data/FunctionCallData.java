/*
 * Holds a function id, a name and a confirmation flag, together with the delegate it was built
 * with. It implements CarChangesDelegate with both callbacks as no-ops, so it can stand wherever a
 * delegate is expected without reacting to car events.
 */
package com.valvirex.iidcontrolbase.data;

import com.dd.plist.NSString;
import com.valvirex.iidcontrolbase.model.CarEvent;

/**
 * Data describing a function call
 */
public class FunctionCallData implements CarChangesDelegate{

  private CarChangesDelegate delegate;
  private int functionId;
  private NSString name;
  private boolean needsConfirmation;

  public FunctionCallData(CarChangesDelegate del){
    delegate = del;
    functionId = 0;
    // Starts with an empty NSString rather than null, so getName has a value before any setName
    // call.
    name = new NSString("");
    needsConfirmation = false;
  }

  public NSString getName() {
    return name;
  }

  public void setName(NSString name) {
    this.name = name;
  }

  public int getFunctionId() {
    return functionId;
  }

  public void setFunctionId(int functionId) {
    this.functionId = functionId;
  }

  public boolean isNeedsConfirmation() {
    return needsConfirmation;
  }

  public void setNeedsConfirmation(boolean needsConfirmation) {
    this.needsConfirmation = needsConfirmation;
  }

  public CarChangesDelegate getDelegate() {
    return delegate;
  }

  public void setDelegate(CarChangesDelegate delegate) {
    this.delegate = delegate;
  }

  /**
   * Car events are ignored; the stored delegate is not forwarded to here.
   */
  @Override
  public void notifyCarDelegate(CarEvent updateType) {

    // do nothing
  }

  @Override
  public void notifyLVSelection(ValueData valueData, boolean isMainLabel) {
    // do nothing
  }
}
