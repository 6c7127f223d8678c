package com.valvirex.iidcontrolbase.model;

/**
 * This interface declares no methods, so implementing it adds no obligations.
 */
public interface GapResponseListener 
{
}
