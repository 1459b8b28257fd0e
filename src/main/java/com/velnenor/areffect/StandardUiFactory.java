/*
 * Single callback that receives a StandardUiApi to build the standard UI on.
 */
package com.velnenor.areffect;

public interface StandardUiFactory {

    public void createStandardUi(StandardUiApi api);

}
