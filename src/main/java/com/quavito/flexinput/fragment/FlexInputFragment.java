/*
 * Runs a chat message composer made of a text field, an attachment tray backed by an
 * AttachmentAdapter's collection, a hold-to-record voice button, an add-content panel or dialog,
 * and reply banners. Host code configures it through chainable setters and supplies the sender,
 * uploader and listener objects, and most of these are read only when the user acts. Text edits,
 * tray changes and selection events all lead to refreshSendState and updateSendButton, which
 * decide whether the mic, the record button or the plain send button is shown. A send passes the
 * text, attachments, record-mode flag, send mode and reply index to the InputListener together
 * with uploadCallback, whose progress, success and error methods put the controls back. The
 * instance is retained across configuration changes, so these fields outlive the views that
 * onCreateView rebuilds.
 */
package com.quavito.flexinput.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.quavito.flexinput.model.Attachment;
import com.quavito.flexinput.model.ForwardMessage;
import com.quavito.flexinput.model.KeyboardPostAttachment;
import com.quavito.flexinput.utils.AttachmentCollection;
import com.quavito.flexinput.utils.CircleProgressBarView;
import com.quavito.flexinput.utils.SelectionCoordinator;
import com.quavito.flexinput.viewgroups.ReplyMessageLayout;
import com.quavito.flexinput.widget.FlexEditText;

import androidx.core.view.inputmethod.InputContentInfoCompat;

import kotlin.Unit;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import kotlin.jvm.functions.Function1;

import tasks.AbstractTask;
import com.alsarex.kontakt.attachments.AttachmentReceiver;
import callbacks.InputTextListener;
import callbacks.MediaListener;
import callbacks.InputListener;
import com.alsarex.kontakt.R;

import attachments.AttachmentAdapter;
import attachments.AttachmentTypeProvider;


import sending.AfterSendListener;
import input.AttachmentActionListener;
import input.AttachmentsNoOp;
import input.ClearListener;
import input.EmojiSelectListener;
import upload.UploadListener;
import app.listeners.UploadResultListener;
import upload.Uploader;

import files.DraftProvider;
import keyboard.InputController;

import keyboard.AttachmentPanelFragment;
import com.quavito.flexinput.utils.FileStorage;
import com.quavito.flexinput.utils.TimeFormatter;

/**
 * Fragment which controls the text input, voice recording and attachment panel.
 */
public class FlexInputFragment extends Fragment implements AttachmentReceiver {

    /**
     * Log tag for the recorder, dialog and dismissal messages below.
     */
    private static final String TAG = "com.quavito.flexinput.fragment.FlexInputFragment";
    /**
     * Applies the style attributes read in onInflate once the views exist.
     */
    private Runnable pendingViewSetup;

    private AppCompatEditText inputEditText;
    private FrameLayout mediaContainer;
    private View addContentPanel;
    private View emptyView;
    private View attachmentsTray;
    /**
     * Holds the tray items, and its provider collection is what gets sent, saved and restored.
     * onInflate creates it, and onCreateView replaces it with a new adapter that takes over the
     * items.
     */
    protected AttachmentAdapter<Attachment<Object>> attachmentAdapter;
    private RecyclerView attachmentsRecycler;
    protected DraftProvider draftProvider;

    private ConstraintLayout extraActionsContainer;
    private ConstraintLayout inputContainer;
    private AppCompatImageView cameraButton;
    private AppCompatImageView voiceButton;
    private AppCompatImageView sendButton;
    private AppCompatImageView moreButton;

    private AppCompatImageView toggleButton;
    private AppCompatImageView closeButton;
    private AppCompatImageView recordButton;
    private ImageView micButton;
    private CircleProgressBarView sendProgressBar;
    private CircleProgressBarView uploadProgressBar;
    private boolean isEnabled = true;
    /**
     * True while in record mode, which enterRecordMode turns on. It changes which buttons show and
     * is passed to the sender. It is separate from audio capture, which isTimerRunning tracks.
     */
    private boolean isRecording = false;
    /**
     * Mode value given to enterRecordMode and forwarded unchanged to InputListener.send.
     */
    private int sendMode = 0;
    private AppCompatImageView attachButton;
    private AppCompatImageView galleryButton;

    private InputController inputController;
    private InputListener messageSender;
    protected AttachmentTypeProvider.AttachmentType[] attachmentTypes;

    /**
     * Set once mediaRecorder.start succeeds and left set after stopRecording, so a later tap on
     * the record button uploads the file named by recordedFileName. It is cleared by
     * clearRecordingState and uploadCallback.onSuccess.
     */
    private boolean isTimerRunning = false;
    private MediaRecorder mediaRecorder;
    private Timer recordTimer;
    /**
     * Wall-clock start of the current capture, used both for the timer text and for the
     * minimum-length check in stopRecording.
     */
    private long recordStartTime;
    /**
     * File name only, with no directory; the methods that read or delete the file join it to a
     * FileStorage directory. Null when no recording is pending.
     */
    private String recordedFileName;
    private ConstraintLayout recordingPanel;
    private TextView recordingTimerText;
    private ImageView cancelRecordButton;

    /**
     * Boxed flags that are unboxed in conditions, so a null passed to the matching setter fails
     * there.
     */
    private Boolean alwaysShowSend = false;
    private Boolean showExtraActions = false;
    private Boolean enterSendsMessage = false;

    //theme
    private int defaultIconColor = Color.GRAY;
    private int accentColor = Color.BLACK;
    private int backgroundColor = Color.WHITE;
    private int textColor = Color.BLACK;
    private int hintColor = Color.LTGRAY;
    private int panelColor = Color.GRAY;
    private int replyTextColor = Color.BLACK;
    private int replyBackgroundColor = Color.WHITE;
    private int replyDividerColor = Color.GRAY;

    //reply preview
    private ConstraintLayout replyContainer;
    private AppCompatImageView replyCloseButton;
    private AppCompatTextView replyText;
    private FrameLayout replyDividerContainer;
    private ReplyMessageLayout replyLayout;
    private FrameLayout leftContainer;
    private FrameLayout attachPanelContainer;
    /**
     * Reply target index set by setReplyLayout or setReplyPreview and sent with every message and
     * upload. Both hide methods reset it to 0.
     */
    private int selectedIndex = 0;
    private String replyAuthor = "";
    private String replyContent = "";
    private String replyTitle = "";
    private String replyFooter = "";
    /**
     * These flags survive view recreation because the instance is retained. onCreateView uses them
     * to show the banner again, and the reply layout takes priority over the preview.
     */
    private boolean showReplyLayout = false;
    private boolean showReplyPreview = false;
    private AppCompatTextView placeholderText;
    private InputTextListener inputTextListener;
    private AfterSendListener afterSendListener;
    private EmojiSelectListener textChangeListener;
    private ClearListener clearListener;
    private AttachmentsNoOp optionsListener;
    /**
     * Host task run on every tray update and reset after a successful send or when a
     * ForwardMessage is selected.
     */
    private AbstractTask callback;
    private Uploader uploader;
    private AttachmentActionListener attachmentListener;
    private MediaListener mediaListener;

    /**
     * Discards a voice recording and returns the bar to its idle layout. After sendButton is
     * hidden, updateSendButton redraws mic versus record button using the same content test as
     * refreshSendState, tray items or trimmed text. The file is deleted before the name is set to
     * null, because the name is needed to find it.
     */
    private void clearRecordingState() {
        clearAttachments();
        isTimerRunning = false;
        recordingPanel.setVisibility(View.GONE);
        uploadProgressBar.setVisibility(View.INVISIBLE);
        uploadProgressBar.setProgress(0.0F);
        sendButton.setVisibility(View.INVISIBLE);
        updateSendButton(attachmentAdapter.getItemCount() > 0 || inputEditText.getText().toString().trim().length() > 0);
        if (recordedFileName != null) {
            deleteRecordedFile(recordedFileName);
        }
        recordedFileName = null;
    }

    /**
     * Builds the path by appending the bare name to the FileStorage storage directory string, with
     * no separator added. Does nothing without an activity or when the file is absent.
     */
    private void deleteRecordedFile(String fileName) {
        Context context = getActivity();
        if (context == null) {
            return;
        }
        File file = new File(FileStorage.instance.getStorageDirectory(context.getApplicationContext()) + fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Builds "<label> <author> <content label> <content>" and colors author and content in
     * accentColor. The offsets are character counts: if replyingToText has 12 characters and the
     * author is "Ann", the author span covers 12 to 15, and messageReplyPreviewText measures 16
     * plus the content label length plus one, which is where the content span starts. With an
     * empty author the first span has zero length and authorText leaves the author out.
     */
    private void showReplyPreview() {
        replyContainer.setVisibility(View.VISIBLE);
        String replyingToText = getString(R.string.flex_replying_to) + " ";
        SpannableStringBuilder textSpan = new SpannableStringBuilder(replyingToText
                + (!TextUtils.isEmpty(replyAuthor) ? replyAuthor + " " : ""));

        if (getContext() != null) {
            textSpan.setSpan(new ForegroundColorSpan(accentColor), replyingToText.length(), replyingToText.length() + replyAuthor.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            String authorText = !TextUtils.isEmpty(replyAuthor) ? replyingToText + replyAuthor + " " : replyingToText;
            String messageReplyPreviewText = authorText + getString(R.string.flex_reply_content_label) + " ";
            textSpan.append(getString(R.string.flex_reply_content_label) + " " + replyContent);
            textSpan.setSpan(new ForegroundColorSpan(accentColor), messageReplyPreviewText.length(), messageReplyPreviewText.length() + replyContent.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            replyText.setText(textSpan);
        }
    }

    /**
     * Applies the current colors every time the layout is shown, so a layout rebuilt in
     * onCreateView also gets them. Binds title and footer with a close action that clears the
     * reply state through hideReplyLayout.
     */
    private void showReplyLayout() {
        replyLayout.setVisibility(View.VISIBLE);

        if (replyLayout != null) {

            replyLayout.setBackgroundColor(replyBackgroundColor);

            replyLayout.setTextColor(textColor);
            replyLayout.setDividerColor(replyDividerColor);
            replyLayout.setSelectedColor(accentColor);

            replyLayout.bind(replyTitle, replyFooter, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideReplyLayout();
                }
            });
        }
    }

    private boolean hasPermission(String permission, Context context) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Runs on mic ACTION_DOWN. Without the microphone permission it only requests it and returns,
     * so the user has to press again after granting. If preparing or starting fails, it shows a
     * toast and calls stopRecording to restore the buttons. recordStartTime is taken just before
     * start, so the timer text and the length check measure the same span.
     */
    private void startRecording() {

        FragmentActivity activity = getActivity();
        if (activity != null && ContextCompat.checkSelfPermission(activity.getApplicationContext(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 101);
            return;
        }

        if (!prepareRecorder()) {
            Toast.makeText(getContext(), "Error", Toast.LENGTH_SHORT).show();
            stopRecording();
            return;
        }
        cancelRecordButton.setVisibility(View.INVISIBLE);
        recordingPanel.setVisibility(View.VISIBLE);

        recordStartTime = System.currentTimeMillis();
        try {
            mediaRecorder.start();
        } catch (Exception e) {
            Toast.makeText(getContext(), "Error", Toast.LENGTH_SHORT).show();
            stopRecording();
            Log.e(TAG, String.valueOf(e));
            return;
        }

        // Any earlier timer is cancelled so that only one task updates the label.
        if (recordTimer != null) {
            recordTimer.cancel();
        }
        recordTimer = new Timer();
        // The task runs on the Timer thread with a 1 ms delay and a 1 ms period. It computes the
        // elapsed time there, posts only the text update to the UI thread, and skips the update
        // when the fragment has no activity.
        recordTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                final long elapsed = System.currentTimeMillis() - recordStartTime;
                Activity activity = getActivity();
                if (activity == null) {
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        recordingTimerText.setText(TimeFormatter.formatter.format(elapsed));
                    }
                });
            }
        }, 1, 1);

        // Capture is marked as started only after start succeeds, so a failed attempt leaves the
        // record button sending the typed message.
        isTimerRunning = true;
    }

    /**
     * Repeats the microphone check and, on API 28 and lower, also requires storage write
     * permission. Each missing permission triggers a request (codes 101 and 102) and a false
     * return. The file name is a fixed prefix plus a yyyyMMdd_HHmmss timestamp and ".mp3". The
     * recording directory is created if needed, and the recorder is set to MIC input, MPEG_4
     * container and AAC at 128000 bit/s and 44100 Hz before prepare. A prepare failure is logged
     * and returns false with recordedFileName already set.
     */
    private boolean prepareRecorder() {
        FragmentActivity activity = getActivity();
        if (activity == null) return false;

        if (!hasPermission(Manifest.permission.RECORD_AUDIO, activity)) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.RECORD_AUDIO}, 101);
            return false;
        }

        if (isWriteStorageRequired() && !hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, activity)) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 102);
            return false;
        }

        String name = "KAudioMessage_";
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        recordedFileName = name + timeStamp + ".mp3";

        FileStorage fileStorage = FileStorage.instance;
        final String directoryPath = fileStorage.getRecordingDirectory(activity.getApplicationContext());
        File tempExportDir = new File(directoryPath);
        if (!tempExportDir.exists()) {
            tempExportDir.mkdirs();
        }

        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioEncodingBitRate(128000);
        mediaRecorder.setAudioSamplingRate(44100);
        mediaRecorder.setOutputFile(fileStorage.getFilePath(activity.getApplicationContext(), recordedFileName));

        try {
            mediaRecorder.prepare();
        } catch (Exception e) {
            Log.e(TAG, "MediaRecorder", e);
            return false;
        }
        return true;
    }

    private boolean isWriteStorageRequired() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.P;
    }

    /**
     * Runs on mic ACTION_UP and on the error paths of startRecording. Switches the bar to the
     * review layout: cancel and record buttons visible, the record button tinted and clickable as
     * the send control, mic and send button hidden. MediaRecorder.stop throws when no valid audio
     * was captured or the recorder never started, so the exception is logged and the recorder is
     * still reset and released. Captures under 530 ms are dropped: pressing at 1000 ms and
     * releasing at 1400 ms gives 400 ms, which clears the state and shows a toast.
     */
    private void stopRecording() {
        cancelRecordButton.setVisibility(View.VISIBLE);
        recordButton.setVisibility(View.VISIBLE);
        recordButton.setColorFilter(accentColor);
        recordButton.setClickable(true);
        micButton.setVisibility(View.INVISIBLE);
        sendButton.setVisibility(View.INVISIBLE);
        try {
            if (mediaRecorder != null) {
                mediaRecorder.stop();
            }
        } catch (Exception e) {
            Log.e(TAG, String.valueOf(e));
        }
        if (mediaRecorder != null) {
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }

        long duration = System.currentTimeMillis() - recordStartTime;
        if (duration < 530) {
            clearRecordingState();
            if (getContext() != null) {
                Toast.makeText(getContext(), R.string.flex_recording_too_short, Toast.LENGTH_LONG).show();
            }
        }

        if (recordTimer != null) {
            recordTimer.cancel();
        }
    }

    /**
     * Does nothing when no Uploader is set. Hides the record and send buttons while the upload
     * runs. The per-upload listener multiplies the progress by 10000 (0.4 becomes 4000). On error
     * it restores the record button so the user can retry, and on success it clears the recording,
     * which deletes the local file. uploadCallback is passed along as a second listener.
     */
    private void uploadFile(File file) {
        if (uploader != null) {
            uploadProgressBar.setVisibility(View.VISIBLE);
            recordButton.setVisibility(View.INVISIBLE);
            recordButton.setClickable(false);
            sendButton.setVisibility(View.INVISIBLE);
            uploader.upload(file, selectedIndex, new UploadResultListener() {
                @Override
                public void onProgress(float progress) {
                    uploadProgressBar.setProgress((int) (progress * 10000.0F));
                }

                @Override
                public void onError() {
                    uploadProgressBar.setVisibility(View.INVISIBLE);
                    recordButton.setVisibility(View.VISIBLE);
                    recordButton.setClickable(true);
                }

                @Override
                public void onSuccess() {
                    clearRecordingState();
                }
            }, uploadCallback);
        }
    }

    /**
     * Clears the preview state so the next send carries index 0 and onCreateView does not show the
     * banner again.
     */
    private void hideReplyPreview() {
        replyContainer.setVisibility(View.GONE);

        selectedIndex = 0;
        replyAuthor = "";
        replyContent = "";
        showReplyPreview = false;
    }

    /**
     * Clears the reply-layout state in the same way, so sends carry index 0 and the layout is not
     * shown again on recreation.
     */
    private void hideReplyLayout() {
        replyLayout.setVisibility(View.GONE);
        selectedIndex = 0;
        replyTitle = "";
        replyFooter = "";
        showReplyLayout = false;

    }

    /**
     * Runs from pendingViewSetup once the views are bound. It first loads every color from the
     * library's color resources, then lets each attribute present in the TypedArray override one
     * and applies it straight to the affected views. Background, text and divider colors also
     * become the matching reply colors. The icon and accent overrides are only stored, and they
     * take effect through the color filters at the end and later tinting.
     */
    private void applyStyleAttributes(final TypedArray typedArray) {
        defaultIconColor = ContextCompat.getColor(getContext(), R.color.flex_input_secondary);
        accentColor = ContextCompat.getColor(getContext(), R.color.flex_input_accent);
        backgroundColor = ContextCompat.getColor(getContext(), R.color.flex_input_background);
        textColor = ContextCompat.getColor(getContext(), R.color.flex_input_text);
        hintColor = ContextCompat.getColor(getContext(), R.color.flex_input_secondary);
        panelColor = ContextCompat.getColor(getContext(), R.color.flex_input_secondary);
        replyTextColor = ContextCompat.getColor(getContext(), R.color.flex_input_text);
        replyBackgroundColor = ContextCompat.getColor(getContext(), R.color.flex_input_background);
        replyDividerColor = ContextCompat.getColor(getContext(), R.color.flex_input_secondary);

        if (typedArray.hasValue(R.styleable.FlexInput_flexInputBackgroundColor) && getContext() != null) {
            backgroundColor = typedArray.getColor(R.styleable.FlexInput_flexInputBackgroundColor, backgroundColor);
            replyBackgroundColor = backgroundColor;
            extraActionsContainer.setBackgroundColor(backgroundColor);
            placeholderText.setBackgroundColor(backgroundColor);
            recordingPanel.setBackgroundColor(backgroundColor);
            attachmentsTray.setBackgroundColor(backgroundColor);
            inputContainer.setBackgroundColor(backgroundColor);
            replyContainer.setBackgroundColor(replyBackgroundColor);
            if (replyLayout != null) {
                replyLayout.setBackgroundColor(replyBackgroundColor);
            }

        }

        if (typedArray.hasValue(R.styleable.FlexInput_flexInputTextColor) && getContext() != null) {
            textColor = typedArray.getColor(R.styleable.FlexInput_flexInputTextColor, textColor);
            replyTextColor = textColor;
            inputEditText.setTextColor(textColor);
            recordingTimerText.setTextColor(textColor);
            replyText.setTextColor(replyTextColor);
            if (replyLayout != null) {
                replyLayout.setTextColor(textColor);
            }
        }

        if (typedArray.hasValue(R.styleable.FlexInput_flexInputHintColor) && getContext() != null) {
            hintColor = typedArray.getColor(R.styleable.FlexInput_flexInputHintColor, hintColor);
            inputEditText.setHintTextColor(hintColor);
        }

        if (typedArray.hasValue(R.styleable.FlexInput_flexInputDividerColor) && getContext() != null) {
            panelColor = typedArray.getColor(R.styleable.FlexInput_flexInputDividerColor, panelColor);
            replyDividerColor = panelColor;
            mediaContainer.setBackgroundColor(panelColor);
            attachPanelContainer.setBackgroundColor(panelColor);
            leftContainer.setBackgroundColor(panelColor);
            replyDividerContainer.setBackgroundColor(replyDividerColor);
            if (replyLayout != null) {
                replyLayout.setDividerColor(replyDividerColor);
            }
        }

        if (typedArray.hasValue(R.styleable.FlexInput_flexInputIconColor) && getContext() != null) {
            defaultIconColor = typedArray.getColor(R.styleable.FlexInput_flexInputIconColor, defaultIconColor);
        }

        if (typedArray.hasValue(R.styleable.FlexInput_flexInputAccentColor) && getContext() != null) {
            accentColor = typedArray.getColor(R.styleable.FlexInput_flexInputAccentColor, accentColor);
            if (replyLayout != null) {
                replyLayout.setSelectedColor(accentColor);
            }
        }

        // The toggle and close buttons are accent-tinted only while the panel is on screen,
        // matching showAddContent and hideAddContent.
        if (addContentPanel.isShown()) {
            toggleButton.setColorFilter(accentColor);
            closeButton.setColorFilter(accentColor);
        } else {
            toggleButton.setColorFilter(defaultIconColor);
            closeButton.setColorFilter(defaultIconColor);
        }
        galleryButton.setColorFilter(defaultIconColor);
        attachButton.setColorFilter(defaultIconColor);
        moreButton.setColorFilter(defaultIconColor);
        // Recolors the send, mic and record buttons with the colors just resolved.
        refreshSendState();
    }

    /**
     * Used by the attach and gallery buttons. Closes the inline panel and the keyboard first so
     * that only the dialog shows. A failure to show the dialog is logged and not thrown.
     */
    void openAddContentDialog() {
        hideAddContent();
        if (inputController != null) {
            inputController.hideKeyboard();
        }
        try {
            showAddContentDialog();
        } catch (Exception e) {
            Log.d(TAG, "Could not open AddContentDialogFragment", e);
        }
    }

    /**
     * Shows the tray only when it holds items, recomputes the buttons and runs the host callback.
     * Every collection change made through this class ends here.
     */
    private void updateAttachmentsTray() {
        attachmentsTray.setVisibility(attachmentAdapter.getItemCount() > 0 ? View.VISIBLE : View.GONE);
        refreshSendState();
        if (callback != null) {
            callback.execute();
        }
    }

    /**
     * The adapter is created in onInflate, so its selection events can arrive before any view
     * exists. refresh therefore returns when there is no root view and checks each view for null.
     * The work is posted to the root view so it runs on the main thread after the current event.
     * Selecting a ForwardMessage also resets the host callback.
     */
    private AttachmentAdapter<Attachment<Object>> createAttachmentAdapter(Context context) {
        AttachmentAdapter<Attachment<Object>> attachmentAdapter = new AttachmentAdapter<>(Glide.with(this));
        attachmentAdapter.getProvider().addSelectionListener(new SelectionCoordinator.Listener<Attachment<Object>>() {
            private void refresh() {
                View rootView = FlexInputFragment.this.getView();
                if (rootView == null) {
                    return;
                }
                rootView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (inputEditText != null) {
                            refreshSendState();
                        }
                        if (emptyView != null) {
                            updateAttachmentsTray();
                        }
                    }
                });
            }

            @Override
            public void onDeselected(Attachment<Object> item) {
                refresh();
            }

            @Override
            public void unregister() {

            }

            @Override
            public void onSelected(Attachment<Object> item) {
                refresh();
                if (item instanceof ForwardMessage && callback != null) {
                    callback.reset();
                }
            }
        });
        return attachmentAdapter;
    }

    /**
     * Shows the dialog in the child fragment manager under the tag "Add Content", which attach
     * later uses to find and dismiss it. executePendingTransactions runs the show at once, so
     * getDialog returns the dialog when the listener is attached. On dismiss the handler removes
     * the fragment if it is still added, then refocuses the input and refreshes the tray if this
     * fragment is visible.
     */
    private void showAddContentDialog() {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        final AddContentDialog dialog = new AddContentDialog();
        dialog.show(transaction, "Add Content");
        getChildFragmentManager().executePendingTransactions();

        dialog.getDialog().setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (dialog.isAdded() && !dialog.isDetached()) {
                    dialog.dismissAllowingStateLoss();
                }

                if (isAdded() && !isHidden()) {
                    focusInput();
                    updateAttachmentsTray();
                }
            }
        });
    }

    /**
     * Binds the remaining views and wires the click, touch and editor listeners. It must run after
     * onCreateView has bound sendButton, cameraButton, voiceButton and inputEditText, because it
     * uses them without looking them up.
     */
    private void bindViews(View rootView) {
        sendProgressBar = rootView.findViewById(R.id.send_progress_bar);
        sendProgressBar.resetTrackPaint();
        uploadProgressBar = rootView.findViewById(R.id.upload_progress_bar);
        uploadProgressBar.resetTrackPaint();
        toggleButton = rootView.findViewById(R.id.toggle_button);
        toggleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAddContent();
            }
        });

        closeButton = rootView.findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleAddContent();
            }
        });
        // The record button doubles as the send control. After a finished capture (isTimerRunning
        // set and a file name present) it uploads the file if it exists under the storage
        // directory, and otherwise discards the recording. In every other case it sends the typed
        // message and attachments.
        recordButton = rootView.findViewById(R.id.record_button);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isTimerRunning && recordedFileName != null) {
                    Context context = getActivity();
                    if (context != null) {
                        File recordedFile = new File(FileStorage.instance.getStorageDirectory(context.getApplicationContext()) + recordedFileName);
                        if (recordedFile.exists()) {
                            uploadFile(recordedFile);
                        } else {
                            clearRecordingState();
                        }
                    }
                } else {
                    sendMessage();
                }
            }
        });
        // With enter-to-send on, the field uses the IME send action on a multi-line input capped
        // at seven lines. Otherwise it stays multi-line with the other IME options value and the
        // multi-line input flag.
        if (enterSendsMessage) {
            inputEditText.setSingleLine(false);
            inputEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
            inputEditText.setMaxLines(7);
            inputEditText.setRawInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE |
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                    InputType.TYPE_TEXT_FLAG_AUTO_CORRECT |
                    InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
        } else {
            inputEditText.setSingleLine(false);
            inputEditText.setMaxLines(7);
            inputEditText.setImeOptions(1073872896);
            inputEditText.setRawInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                    InputType.TYPE_TEXT_FLAG_AUTO_CORRECT |
                    InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE |
                    InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        }


        // Sends only when enter-to-send is on, the action is IME_ACTION_SEND and the trimmed text
        // is not empty, so attachments alone do not trigger it. Returning false lets the field
        // handle the action normally.
        inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (enterSendsMessage && actionId == EditorInfo.IME_ACTION_SEND) {
                    Editable editable = inputEditText.getText();
                    if (editable != null && !editable.toString().trim().isEmpty()) {
                        sendMessage();
                        return true;
                    }
                }
                return false;
            }
        });
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        // Shows the camera-area progress, then passes all attachments and uploadCallback to the
        // attachment listener.
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showCameraProgress();
                if (attachmentListener != null) {
                    attachmentListener.onSend(attachmentAdapter.getProvider().getAll(), uploadCallback);
                }
            }
        });
        // The alternate send, shown in record mode. It hides every send control, shows a zeroed
        // progress bar and locks the tray in edit mode before handing the attachments to the
        // listener. The results come back through uploadCallback.
        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                recordButton.setVisibility(View.INVISIBLE);
                recordButton.setClickable(false);
                sendButton.setVisibility(View.INVISIBLE);
                voiceButton.setVisibility(View.INVISIBLE);
                uploadProgressBar.setVisibility(View.VISIBLE);
                uploadProgressBar.setProgress(0.0F);
                attachmentAdapter.setEditMode(true);
                attachmentAdapter.notifyDataSetChanged();
                if (attachmentListener != null) {
                    attachmentListener.onSendAlternate(attachmentAdapter.getProvider().getAll(), uploadCallback);
                }
            }
        });
        attachButton = rootView.findViewById(R.id.attach_button);
        attachButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddContentDialog();
            }
        });

        galleryButton = rootView.findViewById(R.id.gallery_button);
        galleryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAddContentDialog();
            }
        });


        recordingPanel = rootView.findViewById(R.id.recording_panel);
        recordingTimerText = rootView.findViewById(R.id.recording_timer);
        cancelRecordButton = rootView.findViewById(R.id.cancel_record_button);
        micButton = rootView.findViewById(R.id.mic_button);
        // Hold to record: ACTION_DOWN starts the capture and ACTION_UP stops it. Returning true
        // consumes the DOWN event, which Android requires for the view to receive the UP that
        // follows.
        micButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startRecording();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    stopRecording();
                }
                return true;
            }
        });
        cancelRecordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearRecordingState();
            }
        });

        // A long press shows the button's content description as a toast, and the press is
        // consumed even when there is no description.
        for (View v : Arrays.asList(attachButton, toggleButton, recordButton)) {
            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return showContentDescription(v);
                }
            });
        }

        // If a panel fragment is already attached, the toggle is shown here as well as in
        // setAddContentFragment.
        if (getChildFragmentManager().findFragmentById(R.id.add_content_panel) != null) {
            toggleButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reports the trimmed text to inputTextListener on every change and refreshes the buttons both
     * during and after the edit. Touches go to handleTouchEvent. A FlexEditText gets a content
     * handler only when it has none; the handler turns content committed by the keyboard into an
     * attachment through attach and drops it when there is no context. The Kotlin function returns
     * null in place of Unit.
     */
    private void setupTextInput(final AppCompatEditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Editable editable = editText.getText();
                if (editable != null) {
                    String text = editable.toString().trim();
                    if (inputTextListener != null) {
                        inputTextListener.onInputText(editText, text);
                    }
                    refreshSendState();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshSendState();
            }
        });
        //noinspection Convert2MethodRef
        editText.setOnTouchListener((v, event) -> onInputTouch(v, event));
        if (editText instanceof FlexEditText) {
            FlexEditText flexEditText = (FlexEditText) editText;
            if (flexEditText.getInputContentHandler() == null) {
                flexEditText.setInputContentHandler(new Function1<InputContentInfoCompat, Unit>() {
                    @Override
                    public Unit invoke(InputContentInfoCompat inputContentInfo) {
                        Context context = getContext();
                        if (context != null) {
                            attach(Attachment.createFromContentUri(inputContentInfo, context.getContentResolver(), true, "unknown"));
                        }
                        return null;
                    }
                });
            }
        }
    }

    private boolean onInputTouch(View v, MotionEvent event) {
        return handleTouchEvent(event);
    }

    /**
     * Shown while a camera-button send is running, with the tray in edit mode.
     * uploadCallback.onError restores the camera or voice button and leaves edit mode.
     */
    public void showCameraProgress() {
        sendButton.setVisibility(View.INVISIBLE);
        voiceButton.setVisibility(View.INVISIBLE);
        cameraButton.setVisibility(View.INVISIBLE);
        sendProgressBar.setVisibility(View.VISIBLE);
        sendProgressBar.setProgress(0.0F);
        attachmentAdapter.setEditMode(true);
        attachmentAdapter.notifyDataSetChanged();
    }

    /**
     * Closes the panel and the keyboard before the fragment pauses.
     */
    @Override
    public void onPause() {
        hideAddContent();
        if (inputController != null) {
            inputController.hideKeyboard();
        }
        super.onPause();
    }

    /**
     * Leaves record mode, empties the tray and the text, then redraws the normal mic or record
     * button. setText("") also fires the text watcher.
     */
    public void exitRecordMode() {
        isRecording = false;
        clearAttachments();
        inputEditText.setText("");
        sendButton.setVisibility(View.INVISIBLE);
        updateSendButton(attachmentAdapter.getItemCount() > 0 || inputEditText.getText().toString().trim().length() > 0);
    }

    /**
     * In record mode the voice button replaces the camera button, and enabled sets its tint and
     * whether it is clickable. Otherwise the voice button is hidden and enabled applies to the
     * camera button, whose visibility is left as it is.
     */
    public void updateVoiceButtons(Boolean enabled) {
        if (isRecording) {
            voiceButton.setVisibility(View.VISIBLE);
            if (enabled) {
                voiceButton.setColorFilter(accentColor);
                voiceButton.setClickable(true);
            } else {
                voiceButton.setColorFilter(defaultIconColor);
                voiceButton.setClickable(false);
            }
            cameraButton.setClickable(false);
            cameraButton.setVisibility(View.INVISIBLE);

        } else {
            voiceButton.setClickable(false);
            voiceButton.setVisibility(View.INVISIBLE);
            if (enabled) {
                cameraButton.setColorFilter(accentColor);
                cameraButton.setClickable(true);
            } else {
                cameraButton.setColorFilter(defaultIconColor);
                cameraButton.setClickable(false);
            }
        }
    }

    /**
     * Always returns true, so the long press counts as handled whether or not a toast appears.
     */
    boolean showContentDescription(View v) {
        CharSequence desc = v.getContentDescription();
        if (desc != null && !desc.toString().isEmpty()) {
            Toast.makeText(getContext(), v.getContentDescription(), Toast.LENGTH_SHORT).show();
        }
        return true;
    }

    /**
     * Inserts the text at the cursor and notifies the text change listener.
     */
    public void appendText(CharSequence textToAppend) {
        insertText(textToAppend);
        if (textChangeListener != null) {
            textChangeListener.onEmojiSelected(textToAppend.toString());
        }
    }

    /**
     * Adds an item picked elsewhere, such as from the panel, the dialog or the keyboard. A
     * temporary SelectionCoordinator is bound to the tray collection, the item is selected at
     * position 0 and the coordinator is closed. The dialog is looked up by its tag now and
     * dismissed in a runnable posted to the recycler. The state checks and the caught
     * IllegalStateException cover a dialog that is already gone.
     */
    @Override
    public void attach(Attachment<?> item) {
        final DialogFragment dialog = (DialogFragment) getChildFragmentManager().findFragmentByTag("Add Content");
        SelectionCoordinator<Attachment<Object>, Attachment<Object>> coordinator = new SelectionCoordinator<Attachment<Object>, Attachment<Object>>();
        AttachmentCollection<Attachment<Object>> attachments = attachmentAdapter.getProvider();
        attachments.bindSelection(coordinator);
        coordinator.select((Attachment<Object>) item, 0);
        coordinator.close();
        attachmentsRecycler.post(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isAdded() && !dialog.isRemoving() && !dialog.isDetached()) {
                    try {
                        dialog.dismiss();
                    } catch (IllegalStateException e) {
                        Log.w(TAG, "could not dismiss add content dialog", e);
                    }
                }
            }
        });
    }

    /**
     * Chooses the send controls by content. Content exists when the tray has items or the trimmed
     * text is not empty, so "   " counts as empty. In record mode the send button is always
     * visible, accent-tinted only with content, and the record controls stay hidden. Otherwise the
     * send button is hidden and updateSendButton shows the mic or the record button. The upload
     * bar is hidden in every branch, so calling this during an upload hides its progress.
     */
    public void refreshSendState() {
        if (attachmentAdapter.getItemCount() <= 0 && inputEditText.getText().toString().trim().length() <= 0) {
            if (isRecording) {
                sendButton.setVisibility(View.VISIBLE);
                sendButton.setColorFilter(defaultIconColor);
                hideRecordControls();
            } else {
                sendButton.setVisibility(View.INVISIBLE);
                updateSendButton(false);
            }
            uploadProgressBar.setVisibility(View.INVISIBLE);
        } else {
            if (isRecording) {
                sendButton.setVisibility(View.VISIBLE);
                sendButton.setColorFilter(accentColor);
                hideRecordControls();
            } else {
                sendButton.setVisibility(View.INVISIBLE);
                updateSendButton(true);
            }
            uploadProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Checks the panel's own visibility flag. hideAddContent uses isShown instead, which also
     * depends on the ancestors being visible and attached.
     */
    public boolean isAddContentVisible() {
        return addContentPanel.getVisibility() == View.VISIBLE;
    }

    /**
     * True when no child fragment is attached to the panel container; it does not look at the
     * dialog.
     */
    public boolean isAddContentDialogHidden() {
        return getChildFragmentManager().findFragmentById(R.id.add_content_panel) == null;
    }

    /**
     * With content, or with alwaysShowSend set, the record button replaces the mic and is active
     * only when hasText is true. So alwaysShowSend with no content shows a grey record button that
     * cannot be clicked. With neither, the mic is shown in the accent color.
     */
    public void updateSendButton(Boolean hasText) {
        if (alwaysShowSend || hasText) {
            micButton.setVisibility(View.INVISIBLE);

            recordButton.setVisibility(View.VISIBLE);
            if (hasText) {
                recordButton.setColorFilter(accentColor);
                recordButton.setClickable(true);
            } else {
                recordButton.setColorFilter(defaultIconColor);
                recordButton.setClickable(false);
            }
        } else {
            micButton.setVisibility(View.VISIBLE);
            micButton.setColorFilter(accentColor);
            recordButton.setVisibility(View.INVISIBLE);
            recordButton.setClickable(false);
        }
    }

    /**
     * Tells an AttachmentPanelFragment in the panel whether it is active, and ignores any other
     * fragment type.
     */
    protected void setFragmentVisibility(boolean visible) {
        Fragment fragment = getChildFragmentManager().findFragmentById(R.id.add_content_panel);
        if (fragment != null && fragment instanceof AttachmentPanelFragment) {
            ((AttachmentPanelFragment) fragment).setActive(visible);
        }
    }

    /**
     * Shows or hides the add content panel.
     */
    public void toggleAddContent() {
        // Closing reopens the keyboard through inputController, so a controller must be set before
        // the panel is toggled closed.
        if (addContentPanel.getVisibility() == View.VISIBLE) {
            hideAddContent();
            inputController.showKeyboard(inputEditText);
        } else {
            showAddContent();
        }
    }

    /**
     * Retains the instance across configuration changes, so listeners, settings, reply state and
     * the tray items survive while onCreateView rebuilds the views.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    /**
     * Requires messageSender to be set. The controls switch to the uploading layout before the
     * call, so the updates from uploadCallback land on that layout.
     */
    private void sendMessage() {
        showUploadingState();

        messageSender.send(inputEditText.getText(), attachmentAdapter.getProvider().getAll(), isRecording, sendMode, selectedIndex, uploadCallback);
    }

    /**
     * Hides all send controls, shows a zeroed upload bar and puts the tray in edit mode. The
     * onSuccess and onError methods of uploadCallback undo this.
     */
    public void showUploadingState() {
        sendButton.setVisibility(View.INVISIBLE);
        hideRecordControls();

        uploadProgressBar.setVisibility(View.VISIBLE);
        uploadProgressBar.setProgress(0.0F);
        attachmentAdapter.setEditMode(true);
        attachmentAdapter.notifyDataSetChanged();
    }

    public void hideRecordControls() {
        micButton.setVisibility(View.INVISIBLE);
        recordButton.setVisibility(View.INVISIBLE);
        recordButton.setClickable(false);
    }

    /**
     * Saves the tray items and the raw text under the keys that onViewCreated reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("FlexInput.ATTACHMENTS", attachmentAdapter.getProvider().getAll());
        outState.putString("FlexInput.TEXT", inputEditText.getText().toString());
    }

    /**
     * Hide attachment panel.
     *
     * @return true if the panel was showing before call.
     */
    public boolean hideAddContent() {
        // isShown is false when any ancestor is hidden, so a panel left VISIBLE inside a hidden
        // parent returns false and is not reset.
        if (!addContentPanel.isShown()) {
            return false;
        }
        addContentPanel.setVisibility(View.GONE);
        attachPanelContainer.setVisibility(View.GONE);
        toggleButton.setImageResource(R.drawable.ic_flex_toggle);
        toggleButton.setColorFilter(defaultIconColor);

        closeButton.setColorFilter(defaultIconColor);
        setFragmentVisibility(false);
        return true;
    }


    /**
     * Clears the attachments and their upload progress.
     */
    public void clearAttachments() {
        // Also resets the per-item progress by passing an empty map, and leaves edit mode.
        attachmentAdapter.clearItems();
        attachmentAdapter.setProgresses(new HashMap<>());
        attachmentsTray.setVisibility(View.GONE);
        attachmentAdapter.setEditMode(false);
        refreshSendState();
    }

    /**
     * Enters record mode with the given sendMode. It empties the tray and the text and shows a
     * grey send button in place of the mic and record buttons; refreshSendState tints that button
     * once content appears.
     */
    public void enterRecordMode(int mode) {
        isRecording = true;
        this.sendMode = mode;
        clearAttachments();
        inputEditText.setText("");
        sendButton.setVisibility(View.VISIBLE);
        sendButton.setColorFilter(defaultIconColor);
        hideRecordControls();
        uploadProgressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * One listener shared by every sender and uploader. Only onAttachmentProgress posts its work
     * to the UI thread; the other methods change views directly, so they must be called on the
     * main thread.
     */
    private UploadListener uploadCallback = new UploadListener() {
        @Override
        public void onAttachmentProgress(final Attachment<?> attachment, final float progress) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (attachmentAdapter != null) {
                            attachmentAdapter.setProgress(attachment, progress);
                            attachmentAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }

        // Resets everything after a send. It stops and releases any capture, forgets the pending
        // file name, clears the text and the tray, resets the host callback and turns edit mode
        // off. In record mode it also leaves record mode and sends onCancelInput, and it hides
        // both reply banners so the next message has index 0.
        @Override
        public void onSuccess() {
            stopRecording();
            recordedFileName = null;
            isTimerRunning = false;
            uploadProgressBar.setProgress(0.0F);
            inputEditText.setText("");
            clearAttachments();
            if (callback != null) {
                callback.reset();
            }
            attachmentAdapter.setEditMode(false);
            attachmentAdapter.notifyDataSetChanged();

            if (isRecording) {
                exitRecordMode();
                if (afterSendListener != null) {
                    afterSendListener.onCancelInput();
                }
            }
            hideReplyPreview();
            hideReplyLayout();
        }

        // Progress goes to sendProgressBar when extra actions are shown and to uploadProgressBar
        // otherwise, multiplied by 10000 (0.5 becomes 5000). The send and record controls stay
        // hidden while it runs.
        @Override
        public void onProgress(float progress) {
            if (!showExtraActions) {
                uploadProgressBar.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.INVISIBLE);
                hideRecordControls();
                uploadProgressBar.setProgress(progress * 10000.0F);
            } else {
                sendProgressBar.setVisibility(View.VISIBLE);
                sendButton.setVisibility(View.INVISIBLE);
                hideRecordControls();
                sendProgressBar.setProgress(progress * 10000.0F);
            }
        }

        // refreshSendState restores the send controls first. Then both bars are hidden and the
        // upload bar is zeroed, the voice button (record mode) or camera button comes back, and
        // the tray leaves edit mode so items can be changed before a retry.
        @Override
        public void onError() {
            refreshSendState();

            uploadProgressBar.setVisibility(View.INVISIBLE);
            uploadProgressBar.setProgress(0.0F);
            sendProgressBar.setVisibility(View.INVISIBLE);
            (isRecording ? voiceButton : cameraButton).setVisibility(View.VISIBLE);
            attachmentAdapter.setEditMode(false);
            attachmentAdapter.notifyDataSetChanged();
        }

    };

    /**
     * Returns the same shared listener each time, without changing the controls.
     */
    public UploadListener getUploadCallback() {
        return uploadCallback;
    }

    /**
     * For callers that send on their own: switches to the uploading layout, then returns the
     * shared listener.
     */
    public UploadListener prepareUploadCallback() {
        showUploadingState();
        return uploadCallback;
    }

    /**
     * Runs after onCreateView, so the items go into the adapter installed there. Saved items are
     * restored only when the list is not empty, and the text is set with the cursor at its end.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            ArrayList attachmentList = savedInstanceState.getParcelableArrayList("FlexInput.ATTACHMENTS");
            if (attachmentList != null && attachmentList.size() > 0) {
                //noinspection unchecked
                attachmentAdapter.getProvider().restoreAll(attachmentList);
            }
            setInputText(savedInstanceState.getString("FlexInput.TEXT"));
        }
    }

    /**
     * Closes the panel when a touch on the field ends. It returns false so the field still handles
     * the touch for focus and cursor placement.
     */
    boolean handleTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            hideAddContent();
        }
        return false;
    }

    /**
     * Content means tray items or trimmed text, as in refreshSendState. The buttons are redrawn
     * only when the views already exist; otherwise onCreateView applies the flag through
     * refreshSendState.
     */
    public FlexInputFragment setAlwaysShowSend(Boolean showSend) {
        this.alwaysShowSend = showSend;

        boolean hasText = false;
        if (attachmentAdapter != null && attachmentAdapter.getItemCount() > 0) {
            hasText = true;
        } else if (inputEditText != null && inputEditText.getText().toString().trim().length() > 0) {
            hasText = true;
        }
        if (micButton != null && recordButton != null) {
            updateSendButton(hasText);
        }
        return this;
    }

    public FlexInputFragment setShowExtraActions(Boolean shouldShowExtraActions) {
        this.showExtraActions = shouldShowExtraActions;
        // Before onCreateView the value is only stored; onCreateView applies it to the new container.
        if (extraActionsContainer != null) {
            if (showExtraActions) {
                extraActionsContainer.setVisibility(View.VISIBLE);
            } else {
                extraActionsContainer.setVisibility(View.GONE);
            }
        }
        return this;
    }

    /**
     * The editor listener reads the field rather than the argument, so a later call with false
     * also turns enter-to-send off on a listener installed earlier. The input type is reconfigured
     * only when the view exists; before that, bindViews applies the stored flag.
     */
    public FlexInputFragment setEnterSendsMessage(Boolean enterSendsMessage) {
        this.enterSendsMessage = enterSendsMessage;
        if (inputEditText != null) {
            if (enterSendsMessage) {
                inputEditText.setSingleLine(false);
                inputEditText.setMaxLines(7);
                inputEditText.setImeOptions(EditorInfo.IME_ACTION_SEND);
                inputEditText.setRawInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE |
                        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                        InputType.TYPE_TEXT_FLAG_AUTO_CORRECT |
                        InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
            } else {
                inputEditText.setSingleLine(false);
                inputEditText.setMaxLines(7);
                inputEditText.setImeOptions(1073872896);
                inputEditText.setRawInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE |
                        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
                        InputType.TYPE_TEXT_FLAG_AUTO_CORRECT |
                        InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE |
                        InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            }
            inputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (FlexInputFragment.this.enterSendsMessage && actionId == EditorInfo.IME_ACTION_SEND) {
                        Editable editable = inputEditText.getText();
                        if (editable != null && !editable.toString().trim().isEmpty()) {
                            sendMessage();
                            return true;
                        }
                    }
                    return false;
                }
            });
        }
        return this;
    }

    /**
     * Has no effect.
     *
     * @return this
     */
    public FlexInputFragment setAutoSendEnabled(Boolean enabled) {
        return this;
    }

    /**
     * Binds the views in a fixed order. First come the fields that setupTextInput and bindViews
     * rely on, then the deferred style attributes, then an explicit pass that applies the color
     * fields, so the field defaults apply when no attributes were inflated. The retained reply
     * flags then show any banner again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
             Bundle savedInstanceState) {
        LinearLayout rootView = (LinearLayout) inflater.inflate(R.layout.flex_input_fragment, container, false);

        emptyView = rootView.findViewById(R.id.empty_view);
        attachmentsTray = rootView.findViewById(R.id.attachments_tray);
        sendButton = rootView.findViewById(R.id.send_button);
        inputContainer = rootView.findViewById(R.id.input_container);
        addContentPanel = rootView.findViewById(R.id.add_content_panel);
        attachmentsRecycler = rootView.findViewById(R.id.attachments_recycler);
        extraActionsContainer = rootView.findViewById(R.id.extra_actions_container);
        closeButton = rootView.findViewById(R.id.close_button);
        sendProgressBar = rootView.findViewById(R.id.send_progress_bar);
        leftContainer = rootView.findViewById(R.id.left_container);
        mediaContainer = rootView.findViewById(R.id.media_container);
        attachPanelContainer = rootView.findViewById(R.id.attach_panel_container);
        cameraButton = rootView.findViewById(R.id.camera_button);
        voiceButton = rootView.findViewById(R.id.voice_button);
        closeButton = rootView.findViewById(R.id.close_button);
        moreButton = rootView.findViewById(R.id.more_button);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (attachmentListener != null) {
                    attachmentListener.onSettings();
                }
            }
        });
        placeholderText = rootView.findViewById(R.id.placeholder_text);
        replyContainer = rootView.findViewById(R.id.reply_container);
        replyCloseButton = rootView.findViewById(R.id.reply_close_button);
        replyText = rootView.findViewById(R.id.reply_text);
        replyDividerContainer = rootView.findViewById(R.id.reply_divider_container);
        replyLayout = rootView.findViewById(R.id.reply_layout);
        // Applies a value given to setShowExtraActions before the views existed.
        if (showExtraActions) {
            extraActionsContainer.setVisibility(View.VISIBLE);
        } else {
            extraActionsContainer.setVisibility(View.GONE);
        }
        inputEditText = rootView.findViewById(R.id.input_edit_text);
        setupTextInput(inputEditText);
        bindViews(rootView);

        // Apply deferred style attributes from onInflate
        if (pendingViewSetup != null) {
            pendingViewSetup.run();
            pendingViewSetup = null;
        }

        extraActionsContainer.setBackgroundColor(backgroundColor);
        placeholderText.setBackgroundColor(backgroundColor);
        recordingPanel.setBackgroundColor(backgroundColor);
        attachmentsTray.setBackgroundColor(backgroundColor);
        inputContainer.setBackgroundColor(backgroundColor);
        inputEditText.setTextColor(textColor);
        recordingTimerText.setTextColor(textColor);
        inputEditText.setHintTextColor(hintColor);
        mediaContainer.setBackgroundColor(panelColor);
        attachPanelContainer.setBackgroundColor(panelColor);
        leftContainer.setBackgroundColor(panelColor);
        if (addContentPanel.isShown()) {
            toggleButton.setColorFilter(accentColor);
            closeButton.setColorFilter(accentColor);
        } else {
            toggleButton.setColorFilter(defaultIconColor);
            closeButton.setColorFilter(defaultIconColor);
        }
        galleryButton.setColorFilter(defaultIconColor);
        moreButton.setColorFilter(defaultIconColor);
        refreshSendState();
        // This replaces the adapter made in onInflate and carries its items over. It must run after
        // attachmentsRecycler is bound.
        setAttachmentAdapter(new AttachmentAdapter<>(Glide.with(this)));
        if (showReplyLayout) {
            showReplyLayout();
        } else if (showReplyPreview) {
            showReplyPreview();
        }
        return rootView;
    }

    /**
     * Needs the views. Both progress bars are recolored at once, and refreshSendState retints the
     * send buttons.
     */
    public void setAccentColor(int color) {
        accentColor = color;
        uploadProgressBar.setProgressColor(color);
        sendProgressBar.setProgressColor(color);
        refreshSendState();
        if (replyLayout != null) {
            replyLayout.setSelectedColor(accentColor);
        }
    }

    public ArrayList<Attachment<Object>> getAttachments() {
        return attachmentAdapter.getProvider().getAll();
    }

    public AttachmentTypeProvider.AttachmentType[] getAttachmentTypes() {
        if (attachmentTypes == null || attachmentTypes.length == 0) {
            // falls back to the default attachment types
            return AttachmentTypeProvider.defaults.all();
        } else {
            return attachmentTypes;
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Current text with the surrounding whitespace trimmed.
     */
    public String getText2() {
        return inputEditText.getText().toString().trim();
    }

    /**
     * Does not check the current state, so calling it while the panel is open only applies the
     * tint again and hides the keyboard again.
     */
    public void showAddContent() {
        addContentPanel.setVisibility(View.VISIBLE);
        attachPanelContainer.setVisibility(View.VISIBLE);
        if (inputController != null) {
            inputController.hideKeyboard();
        }
        toggleButton.setImageResource(R.drawable.ic_flex_toggle);
        toggleButton.setColorFilter(accentColor);
        closeButton.setColorFilter(accentColor);
        setFragmentVisibility(true);
    }

    /**
     * Focus is requested even while the panel is open. The keyboard is shown in a runnable posted
     * to the field, and that needs inputController to be set.
     */
    public void focusInput() {
        // Focus on the text input
        inputEditText.requestFocus();

        if (addContentPanel.getVisibility() == View.VISIBLE) {
            // We're still showing the extra panel, don't show keyboard
            return;
        }

        inputEditText.post(new Runnable() {
            @Override
            public void run() {
                inputController.showKeyboard(inputEditText);
            }
        });
    }

    /**
     * Host task run on every tray change and reset after sends.
     */
    public FlexInputFragment setCallback(AbstractTask abstractTask) {
        callback = abstractTask;
        return this;
    }

    /**
     * Adds a ready Attachment straight to the tray collection and refreshes the tray.
     */
    public void addAttachment(Attachment<Object> attachment) {
        AttachmentCollection<Attachment<Object>> attachments = getCollection();
        attachments.addAttachment(attachment);
        updateAttachmentsTray();
    }

    /**
     * Requires attachmentsRecycler to be bound, because the new adapter is set on it right away.
     */
    public FlexInputFragment setAttachmentAdapter(AttachmentAdapter<Attachment<Object>> attachmentAdapter) {
        // The incoming adapter takes over every item held by the current one before the swap, so
        // nothing already attached is lost. This means the field must already hold an adapter;
        // onInflate creates the first one.
        attachmentAdapter.getProvider().transferFrom(this.attachmentAdapter.getProvider());
        this.attachmentAdapter = attachmentAdapter;
        attachmentsRecycler.setAdapter(attachmentAdapter);
        return this;
    }

    /**
     * Passes a raw object to the collection's add and refreshes the tray.
     */
    public void addItem(Object item) {
        AttachmentCollection<Attachment<Object>> attachments = getCollection();
        attachments.add(item);
        updateAttachmentsTray();
    }

    /**
     * Forwarded messages are gathered into a single ForwardMessage attachment through addToGroup.
     */
    public void addForwardMessage(Object message) {
        addToGroup(new ForwardMessage(), message);
    }

    public void addPost(Object post) {
        addToGroup(new KeyboardPostAttachment(), post);
    }

    @SuppressWarnings("unchecked")
    private void addToGroup(Attachment<Object> group, Object item) {
        for (Attachment<Object> attachment : getCollection().getAll()) {
            if (attachment.getClass() == group.getClass()) {
                ((List<Object>) attachment.getData()).add(item);
                updateAttachmentsTray();
                return;
            }
        }
        ((List<Object>) group.getData()).add(item);
        addAttachment(group);
    }

    /**
     * Removes the object from the collection and refreshes the tray.
     */
    public void removeItem(Object item) {
        AttachmentCollection<Attachment<Object>> attachments = getCollection();
        attachments.remove(item);
        updateAttachmentsTray();
    }

    public FlexInputFragment setClearListener(ClearListener clearListener) {
        this.clearListener = clearListener;
        return this;
    }

    /**
     * Acts only once the views exist. When editable is true the placeholder is hidden. Otherwise
     * it shows text, or the disabled-input string when text is empty, so text must not be null in
     * that case.
     */
    public FlexInputFragment setPlaceholderText(Boolean editable, String text) {
        if (placeholderText != null) {
            if (editable) {
                placeholderText.setVisibility(View.GONE);
            } else {
                if (text.isEmpty()) {
                    placeholderText.setText(getString(R.string.flex_input_disabled));
                } else {
                    placeholderText.setText(text);
                }

                placeholderText.setVisibility(View.VISIBLE);
            }
        }
        return this;
    }

    /**
     * Varargs; passing nothing stores an empty array, which getAttachmentTypes treats as unset.
     */
    public FlexInputFragment setAttachmentTypes(
            AttachmentTypeProvider.AttachmentType... attachmentTypes) {
        this.attachmentTypes = attachmentTypes;
        return this;
    }

    @Override
    public DraftProvider getDraftProvider() {
        return this.draftProvider;
    }

    /**
     * Receives onCancelInput after a successful send made in record mode.
     */
    public FlexInputFragment setAfterSendListener(AfterSendListener afterSendListener) {
        this.afterSendListener = afterSendListener;
        return this;
    }

    /**
     * The transaction is committed asynchronously, and toggleButton must already be bound, so call
     * this after onCreateView.
     */
    public FlexInputFragment setAddContentFragment(Fragment f) {
        getChildFragmentManager().beginTransaction().replace(R.id.add_content_panel, f).commit();
        toggleButton.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Receives the text passed to appendText through onEmojiSelected.
     */
    public FlexInputFragment setTextChangeListener(EmojiSelectListener textChangeListener) {
        this.textChangeListener = textChangeListener;
        return this;
    }

    public FlexInputFragment setDraftProvider(DraftProvider draftProvider) {
        this.draftProvider = draftProvider;
        return this;
    }

    /**
     * Replaces the collection contents with the given objects and refreshes the tray.
     */
    public void setAttachments(List<Object> attachments) {
        AttachmentCollection<Attachment<Object>> attachmentList = getCollection();
        attachmentList.setAll(attachments);
        updateAttachmentsTray();
    }

    /**
     * Must be set before any send, because sendMessage calls it directly.
     */
    public FlexInputFragment setMessageSender(InputListener messageSender) {
        this.messageSender = messageSender;
        return this;
    }

    public FlexInputFragment setMediaListener(MediaListener mediaPickedListener) {
        mediaListener = mediaPickedListener;
        return this;
    }

    /**
     * Without an uploader, tapping the record button after a capture does nothing.
     */
    public FlexInputFragment setUploader(Uploader uploader) {
        this.uploader = uploader;
        return this;
    }

    /**
     * Sends only the key-down of a delete key event, which makes the field remove the character
     * before the cursor or the selected text. clearListener is told afterwards.
     */
    public void deleteLastCharacter() {
        inputEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        if (clearListener != null) {
            clearListener.onClear();
        }
    }

    public FlexInputFragment setOptionsListener(AttachmentsNoOp optionsListener) {
        this.optionsListener = optionsListener;
        return this;
    }

    /**
     * hideReplyPreview runs first because it zeroes selectedIndex, and the index is set after it.
     * The preview and the layout are never shown together.
     */
    public void setReplyLayout(int index, String title, String footer) {
        hideReplyPreview();
        showReplyLayout = true;
        selectedIndex = index;

        replyTitle = title;
        replyFooter = footer;

        showReplyLayout();
    }

    /**
     * Hides the reply layout first, which resets selectedIndex, then stores the new target and
     * shows the preview. The close button clears both the preview and the typed text. The input is
     * replaced by messageText followed by ", ", or emptied when messageText is null or empty;
     * "Ann" gives "Ann, " with the cursor after the space.
     */
    public void setReplyPreview(View view, String messageText, String author, String content, int index, int position, String messageAudio) {
        hideReplyLayout();

        showReplyPreview = true;
        selectedIndex = index;
        replyAuthor = author;
        replyContent = content;
        showReplyPreview();

        replyCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideReplyPreview();
                inputEditText.setText("");
            }
        });

        String text = "";
        if (messageText != null && !messageText.isEmpty()) {
            text = messageText + ", ";
        }

        setInputText(text);
    }

    /**
     * getSelectionStart and getSelectionEnd return -1 when there is no selection, so both are
     * clamped to 0. A backward selection has its start after its end, so min and max order them:
     * start 5 and end 2 replace characters 2 to 5. With no selection the text is inserted at the
     * cursor.
     */
    public void insertText(CharSequence textToInsert) {
        int start = Math.max(inputEditText.getSelectionStart(), 0);
        int end = Math.max(inputEditText.getSelectionEnd(), 0);
        inputEditText.getText().replace(Math.min(start, end), Math.max(start, end),
                textToInsert, 0, textToInsert.length());
    }

    @Override
    public AttachmentCollection<Attachment<Object>> getCollection() {
        return attachmentAdapter.getProvider();
    }

    /**
     * TextUtils.isEmpty accepts null, so an empty or null text leaves the selection alone.
     * Otherwise the cursor moves after the last character.
     */
    public void setInputText(String text) {
        inputEditText.setText(text);
        if (!TextUtils.isEmpty(text)) {
            inputEditText.setSelection(text.length());
        }
    }

    @Override
    public void onInflate(final Context context, final AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        // Style attributes can only be read here, but applying them touches views that do not
        // exist yet. The work is therefore wrapped in a Runnable that onCreateView runs once, after
        // bindViews, and then discards.
        pendingViewSetup = new Runnable() {
            @Override
            public void run() {
                TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FlexInput);
                try {
                    applyStyleAttributes(typedArray);
                } finally {
                    typedArray.recycle();
                }
            }
        };
        // The first adapter is created here so items can be attached before the views exist, and
        // setAttachmentAdapter depends on it.
        attachmentAdapter = createAttachmentAdapter(context);
    }

    public FlexInputFragment setInputTextListener(InputTextListener inputTextListener) {
        this.inputTextListener = inputTextListener;
        return this;
    }

    /**
     * Shows and hides the keyboard. toggleAddContent and focusInput need it to be set.
     */
    public FlexInputFragment setInputController(InputController inputController) {
        this.inputController = inputController;
        return this;
    }

    /**
     * Receives onSend from the camera button, onSendAlternate from the voice button and onSettings
     * from the more button.
     */
    public FlexInputFragment setAttachmentListener(AttachmentActionListener attachmentListener) {
        this.attachmentListener = attachmentListener;
        return this;
    }
}
