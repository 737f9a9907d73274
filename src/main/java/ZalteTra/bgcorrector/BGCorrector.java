/*
 * Contract for background correction: an LBR goes in and a corrected LBR comes out.
 */
package ZalteTra.bgcorrector;

import ZalteTra.util.LBR;

public interface BGCorrector 
{
    LBR correct(LBR lbr);
}
