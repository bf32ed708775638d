/*
 * Default processing screen. It inflates one layout with three panels and uses show() to make at
 * most one visible, hiding the others. showFailure maps each reason index to an entry of the
 * failure_reasons string array, one per line. Retry hides every panel before asking the callbacks
 * to restart the session, and Cancel forwards to the callbacks.
 */
package q0;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralnevio.facesdk.R;

/**
 * A processing, a success and a failure panel; the failure panel lists the reasons and has Retry
 * and Cancel.
 */
public class DefaultStageProcessor extends StageProcessor {
    private View processingPanel;
    private View successPanel;
    private View failurePanel;
    private TextView reasonsText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.default_stage_processor, container, false);
        processingPanel = root.findViewById(R.id.processing_panel);
        successPanel = root.findViewById(R.id.success_panel);
        failurePanel = root.findViewById(R.id.failure_panel);
        reasonsText = root.findViewById(R.id.reasons_text);
        // Hiding the panels first means no old result stays on screen while the new session
        // starts.
        root.findViewById(R.id.retry_button).setOnClickListener(v -> {
            release();
            getCallbacks().restartSession();
        });
        root.findViewById(R.id.cancel_button).setOnClickListener(v -> getCallbacks().onCancelButtonClicked());
        return root;
    }

    @Override
    public void showProcessing() {
        show(processingPanel);
    }

    @Override
    public void showSuccess() {
        show(successPanel);
    }

    @Override
    public void showFailure(int[] reasons) {
        String[] texts = getResources().getStringArray(R.array.failure_reasons);
        StringBuilder builder = new StringBuilder();
        // Each reason indexes the failure_reasons array: [0, 2] shows texts 0 and 2 on separate
        // lines, and trim() drops the last newline. An empty array still shows the panel with
        // empty text.
        for (int reason : reasons) {
            builder.append(texts[reason]).append('\n');
        }
        reasonsText.setText(builder.toString().trim());
        show(failurePanel);
    }

    @Override
    public void release() {
        show(null);
    }

    private void show(View panel) {
        // Does nothing while getView() returns null, so the panel fields are not touched without a
        // view.
        if (getView() == null) return;
        // Passing null matches no panel, which hides all three; this is how release() clears the
        // screen.
        processingPanel.setVisibility(panel == processingPanel ? View.VISIBLE : View.GONE);
        successPanel.setVisibility(panel == successPanel ? View.VISIBLE : View.GONE);
        failurePanel.setVisibility(panel == failurePanel ? View.VISIBLE : View.GONE);
    }
}
