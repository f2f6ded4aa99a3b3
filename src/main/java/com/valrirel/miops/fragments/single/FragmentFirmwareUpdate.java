/*
 * Shows the device's current and available firmware versions from a DataFU object, then downloads
 * the firmware zip and installs it over Bluetooth with the Nordic DFU library. setDataFU must be
 * called before the view is created, and setBluetoothDevice before an install starts, since both
 * fields are used without null checks. The download button opens a progress dialog that cannot be
 * cancelled. DownloadTask fills the temp file and runnableInstall hands it to DfuServiceInitiator,
 * and mDfuProgressListener turns DFU callbacks into dialog messages. Its OK button, revealed only
 * at a final state, returns to the search screen only when isSuccess was set. The listener is
 * registered in onCreate and unregistered in onDestroy, which also deletes the temp file and
 * re-enables the drawer.
 */
package com.valrirel.miops.fragments.single;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valrirel.miops.R;
import com.valrirel.miops.activities.MainActivity;
import com.valrirel.miops.api.DataFU;
import com.valrirel.miops.dfu.DfuService;
import com.valrirel.miops.utils.AndroidUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

public class FragmentFirmwareUpdate extends FragmentBase {

    private DataFU dataFU;
    private BluetoothDevice bluetoothDevice;
    private File downloadedFile;
    private ProgressDialog progressDialog;
    /**
     * Set to true only in onDfuCompleted; the dialog's OK button reads it to decide whether to
     * leave this screen.
     */
    private boolean isSuccess = false;


    public static FragmentFirmwareUpdate newInstance() {
        FragmentFirmwareUpdate fragment = new FragmentFirmwareUpdate();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        fragment.setHasOptionsMenu(false);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_firmware_update, container, false);
        TextView textViewDescr = view.findViewById(R.id.textview_description);
        TextView textViewCurrent = view.findViewById(R.id.textview_current);
        TextView textViewAvailable = view.findViewById(R.id.textview_available);
        TextView tvDescriptionTitle = view.findViewById(R.id.tv_description_title);

        Button btnDownload = view.findViewById(R.id.button_download_and_install);
        Button btnCancel = view.findViewById(R.id.button_cancel);

        String currentVersionName;
        // A device that did not report its version shows the "unknown" string instead of a
        // formatted version.
        if (dataFU.getCurrentVersion() == null) {
            currentVersionName = getString(R.string.unknown);
        } else {
            currentVersionName = AndroidUtils.versionToVersionName(dataFU.getCurrentVersion());
        }

        String availableVersionName = AndroidUtils.versionToVersionName(dataFU.getNewVersion());

        textViewDescr.setText(dataFU.getDescription());
        textViewCurrent.setText(getString(R.string.device_firmware_version, currentVersionName));
        textViewAvailable.setText(getString(R.string.available_firmware_version, AndroidUtils.versionToVersionName(dataFU.getNewVersion())));
        tvDescriptionTitle.setText(availableVersionName + " Includes");


        btnCancel.setOnClickListener(v -> getMA().goToSearchScreen());

        btnDownload.setOnClickListener(v -> {
            // Dismisses a dialog left from an earlier tap so that repeated attempts do not stack
            // dialogs.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            progressDialog = new ProgressDialog(getMA());
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setProgress(0);
            progressDialog.setMessage("");
            // Not cancellable, so the only way out is the neutral OK button once
            // showProgressDialogMessageAndButton reveals it.
            progressDialog.setCancelable(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            progressDialog.dismiss();
                            if (isSuccess) {
                                getMA().goToSearchScreen();
                            }
                        }
                    });
            progressDialog.show();
            // getButton is called after show() because the dialog's buttons exist only once it has
            // been created. The button is hidden while work is running.
            progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.INVISIBLE);

            // If the cached zip was deleted from disk, the field is cleared so the zip is
            // downloaded again.
            if (downloadedFile != null && !downloadedFile.exists()) {
                downloadedFile = null;
            }

            if (downloadedFile == null) {
                // A null URL, or one that does not match Patterns.WEB_URL, ends the attempt with a
                // message and the OK button, and no download starts.
                if (dataFU.getDownloadZipURL() == null || !Patterns.WEB_URL.matcher(dataFU.getDownloadZipURL()).matches()) {
                    showProgressDialogMessageAndButton("Download URL is not valid");
                    return;
                }
                progressDialog.setMessage("Firmware Downloading...");
                new DownloadTask().execute(dataFU.getDownloadZipURL());
            } else {
                // A zip left from an earlier attempt (for example, one whose install failed) is
                // installed again without downloading it a second time.
                runnableInstall.run();
            }
        });

        MainActivity.setDrawerEnabled(false);
        return view;
    }

    /**
     * Used for every final state: it replaces the message and shows OK so the user can close the
     * dialog.
     */
    private void showProgressDialogMessageAndButton(String str) {
        progressDialog.setMessage(str);
        progressDialog.getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
    }


    /**
     * Resets the bar to 0 because the download progress used the same bar. A non-null result from
     * startFirmwareUpload is shown as a final message.
     */
    private final Runnable runnableInstall = new Runnable() {
        @Override
        public void run() {

            progressDialog.setMessage("Preparing to install...");
            progressDialog.setProgress(0);
            String res = startFirmwareUpload(downloadedFile);
            if (res != null) {
                showProgressDialogMessageAndButton(res);
            }
        }
    };

    public void setDataFU(DataFU d) {
        this.dataFU = d;
    }

    public void setBluetoothDevice(BluetoothDevice d) {
        this.bluetoothDevice = d;
    }

    /**
     * onDfuCompleted and onError post their dialog updates through runOnUiThread; the other
     * callbacks update the dialog directly.
     */
    private final DfuProgressListener mDfuProgressListener = new DfuProgressListener() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            progressDialog.setMessage("Connecting...");
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            progressDialog.setMessage("Connected");
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            progressDialog.setMessage("Installing...");
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            Log("onDfuProcessStarted()");
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            progressDialog.setMessage("Starting Bootloader...");
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            // The percent fits the bar directly because its maximum was set to 100.
            progressDialog.setProgress(percent);
            progressDialog.setMessage("Installing...");
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            Log("onFirmwareValidating()");
            progressDialog.setMessage("Validating...");
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            Log("onDeviceDisconnecting()");
            progressDialog.setMessage("Device preparing...");

        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            Log("onDeviceDisconnected()");
            progressDialog.setMessage("Disconnected");
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            Log("onDfuCompleted()");
            getMA().runOnUiThread(() -> {
                isSuccess = true;
                showProgressDialogMessageAndButton("Your firmware successfully updated.");
            });
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            Log("onDfuAborted()");
            showProgressDialogMessageAndButton("Aborted");

        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            Log("onError() message: " + message + ", errorType: " + errorType);
            getMA().runOnUiThread(() -> showProgressDialogMessageAndButton("An error occurred"));
        }
    };

    private String startFirmwareUpload(File file) {

        final boolean keepBond = false;

        // Enable disable packets receipt notifications
        final boolean packetReceiptNotificationEnabled = Build.VERSION.SDK_INT < Build.VERSION_CODES.M;

        // Initialize the DFU service initiator with your desired settings
        final String deviceName = bluetoothDevice.getName();
        // A device with no name gets an empty string as its name. The initiator disables bond
        // keeping and forced DFU, sets a receipt-notification value of 12 and enables the
        // experimental buttonless service for Secure DFU.
        final DfuServiceInitiator starter = new DfuServiceInitiator(bluetoothDevice.getAddress())
                .setDeviceName(deviceName != null ? deviceName : "")
                .setKeepBond(keepBond)
                .setForceDfu(false)
                .setPacketsReceiptNotificationsEnabled(packetReceiptNotificationEnabled)
                .setPacketsReceiptNotificationsValue(12)
                .setUnsafeExperimentalButtonlessServiceInSecureDfuEnabled(true);

        // The zip is given by file path, with a null URI.
        starter.setZip(null, file.getAbsolutePath());

        // Start DFU
        starter.start(getMA(), DfuService.class);


        return null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later the DFU service needs its notification channel to exist
            // before it posts progress notifications.
            DfuServiceInitiator.createDfuNotificationChannel(getMA());
        }

        // Registered once per fragment rather than per view, so callbacks keep reaching the dialog
        // until onDestroy removes the listener.
        DfuServiceListenerHelper.registerProgressListener(getMA(), mDfuProgressListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DfuServiceListenerHelper.unregisterProgressListener(getMA(), mDfuProgressListener);
        safeClearDownloadedFile();
        MainActivity.setDrawerEnabled(true);
    }

    /**
     * The field is cleared only when the file existed; a field pointing to a missing file is
     * instead cleared by the check in the download handler.
     */
    private void safeClearDownloadedFile() {
        if (downloadedFile != null) {
            if (downloadedFile.exists()) {
                downloadedFile.delete();
                downloadedFile = null;
            }
        }
    }

    // Downloads the firmware zip into a temp file; returns an error message or null on success
    private class DownloadTask extends AsyncTask<String, Integer, String> {


        @Override
        protected String doInBackground(String... sUrl) {
            // output has no initializer; the first try block either assigns it or returns, so the
            // finally block below can close it safely.
            InputStream input = null;
            OutputStream output;
            HttpURLConnection connection = null;
            try {
                // The field is set before the transfer, so a failed download leaves a partial file
                // that onPostExecute then deletes.
                downloadedFile = AndroidUtils.getTempFile(getMA(), "firmware.zip");
                if (downloadedFile == null) {
                    throw new Exception("downloadedFile is null");
                }
                Log("downloadedFile path: " + downloadedFile.getAbsolutePath());
                output = new FileOutputStream(downloadedFile);
            } catch (Exception e) {
                e.printStackTrace();
                return "Failed to create temp file";
            }

            try {
                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();
                // Any status other than 200 ends the task with the code and message as its error
                // string.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                int fileLength = connection.getContentLength();
                input = connection.getInputStream();
                byte[] data = new byte[4096];
                // total is a long, so total * 100 cannot overflow for large files: 204800 of
                // 409600 bytes gives 50. If the server sends no content length, fileLength is not
                // positive and no progress is published.
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // A cancelled task closes the stream and returns null. AsyncTask then calls
                    // onCancelled instead of onPostExecute, so no install starts.
                    if (isCancelled()) {
                        input.close();
                        return null;
                    }
                    total += count;
                    if (fileLength > 0) {
                        publishProgress((int) (total * 100 / fileLength));
                    }
                    output.write(data, 0, count);
                }
            } catch (Exception e) {
                // Any exception, including a failure to connect, becomes the task's error string.
                return e.toString();
            } finally {
                // Runs on every path after the temp file was opened, including the early
                // HTTP-error return, so the file stream is always closed and the connection
                // released.
                try {
                    output.close();
                    if (input != null) {
                        input.close();
                    }
                } catch (IOException ignored) {
                }
                if (connection != null) {
                    connection.disconnect();
                }

            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // The detailed error only goes to the log; the user sees a generic message, and the
            // partial file is removed so the next tap downloads again.
            if (result != null) {
                Log("Download error: " + result);
                showProgressDialogMessageAndButton("Download error, please check your internet connection");
                safeClearDownloadedFile();
            } else {
                // onPostExecute already runs on the UI thread, so this posted install starts
                // immediately.
                getMA().runOnUiThread(() -> {
                    runnableInstall.run();
                });
            }
        }
    }
}
