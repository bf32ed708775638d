/*
 * Stage value sent with each DetectorListener face message.
 */
package detector;

public enum ProcessingStage {
    eFL_ProcessingStage_Normal,
    eFL_ProcessingStage_Near
}
