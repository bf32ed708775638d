/*
 * Hint codes passed to DetectorListener.onFaceMessage; the order of the constants fixes their
 * ordinal values.
 */
package detector;

public enum FaceMessage {
    eFL_Message_none,
    eFL_Message_FitFaceIntoOval,
    eFL_Message_FollowTheArrow,
    eFL_Message_MoveCloser,
    eFL_Message_MoveAway,
    eFL_Message_KeepPosition,
    eFL_Message_HoldStill,
    eFL_Message_TurnHead,
    eFL_Message_lowBrightness
}
