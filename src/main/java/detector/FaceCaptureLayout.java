/*
 * Inflates the capture screen's layout once and resolves every view in the constructor, so callers
 * reach them through final fields instead of repeated lookups. Processing groups the text views
 * inside the processing panel, and Onboarding groups the controls of the onboarding subtree, each
 * searching only within its own root. Callers create it with inflate() and attach getRoot() to a
 * container themselves.
 */
package detector;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralnevio.facesdk.R;
import com.ralnevio.facesdk.view.FaceAreaView;
import com.ralnevio.facesdk.view.HintView;
import com.ralnevio.facesdk.view.SectorView;

/**
 * The views of the capture screen, looked up once.
 */
public class FaceCaptureLayout {
    /**
     * Kept private and exposed through getRoot(), because the inflated tree has no parent and the
     * caller must add it somewhere.
     */
    private final View root;
    public final View cameraLayout;
    public final View overlayView;
    public final FaceAreaView faceAreaView;
    public final SectorView sectorView;
    public final View hintLayout;
    public final HintView hintView;
    public final View infoView;
    public final View controlsView;
    public final View processingView;
    public final View resultLayout;
    public final ViewGroup topContainer;
    public final ViewGroup bottomContainer;
    public final Processing processingLayout;
    public final Onboarding onboarding;

    private FaceCaptureLayout(View root) {
        this.root = root;
        // Each lookup searches the whole inflated tree, so these ids must be unique in the layout;
        // an id the layout lacks leaves its field null.
        cameraLayout = root.findViewById(R.id.camera_layout);
        overlayView = root.findViewById(R.id.overlay_view);
        faceAreaView = root.findViewById(R.id.face_area_view);
        sectorView = root.findViewById(R.id.sector_view);
        hintLayout = root.findViewById(R.id.hint_layout);
        hintView = root.findViewById(R.id.hint_view);
        infoView = root.findViewById(R.id.info_view);
        controlsView = root.findViewById(R.id.controls_view);
        processingView = root.findViewById(R.id.processing_view);
        resultLayout = root.findViewById(R.id.result_layout);
        topContainer = root.findViewById(R.id.top_container);
        bottomContainer = root.findViewById(R.id.bottom_container);
        // Built on processingView, so the six text views are searched only inside that panel; it
        // relies on processingView having been looked up just above.
        processingLayout = new Processing(processingView);
        // The onboarding root is not stored in the outer class; callers reach it through
        // onboarding.getRoot().
        onboarding = new Onboarding(root.findViewById(R.id.onboarding));
    }

    public static FaceCaptureLayout inflate(LayoutInflater inflater) {
        // The view is inflated with no parent and is not attached. Its root's layout_ attributes
        // therefore get no parent layout params until the caller adds the view to a container.
        return new FaceCaptureLayout(inflater.inflate(R.layout.face_capture, null, false));
    }

    public View getRoot() {
        return root;
    }

    /**
     * Text views of the processing panel, resolved against that panel rather than the whole
     * screen.
     */
    public static class Processing {
        public final TextView titleText;
        public final TextView subtitleText;
        public final TextView messageText;
        public final TextView detailText;
        public final TextView noteText;
        public final TextView footerText;

        /**
         * Package-private, so it is built from within the detector package, here by the enclosing
         * constructor.
         */
        Processing(View root) {
            titleText = root.findViewById(R.id.processing_title);
            subtitleText = root.findViewById(R.id.processing_subtitle);
            messageText = root.findViewById(R.id.processing_message);
            detailText = root.findViewById(R.id.processing_detail);
            noteText = root.findViewById(R.id.processing_note);
            footerText = root.findViewById(R.id.processing_footer);
        }
    }

    /**
     * Controls of the onboarding subtree; it keeps its own root so the screen can be shown or
     * hidden as one view.
     */
    public static class Onboarding {
        private final View root;
        public final ImageButton closeButton;
        public final Button startButton;
        public final TextView titleLabel;
        public final TextView subtitleLabel;
        public final TextView firstMessageLabel;
        public final TextView secondMessageLabel;
        public final TextView thirdMessageLabel;
        public final ImageView illuminationImage;
        public final ImageView accessoriesImage;
        public final ImageView cameraLevelImage;

        /**
         * Every lookup is limited to the onboarding subtree, so these ids only need to be unique
         * within it.
         */
        Onboarding(View root) {
            this.root = root;
            closeButton = root.findViewById(R.id.onboarding_close);
            startButton = root.findViewById(R.id.onboarding_start);
            titleLabel = root.findViewById(R.id.onboarding_title);
            subtitleLabel = root.findViewById(R.id.onboarding_subtitle);
            firstMessageLabel = root.findViewById(R.id.onboarding_message_1);
            secondMessageLabel = root.findViewById(R.id.onboarding_message_2);
            thirdMessageLabel = root.findViewById(R.id.onboarding_message_3);
            illuminationImage = root.findViewById(R.id.onboarding_illumination);
            accessoriesImage = root.findViewById(R.id.onboarding_accessories);
            cameraLevelImage = root.findViewById(R.id.onboarding_camera_level);
        }

        public View getRoot() {
            return root;
        }
    }
}
