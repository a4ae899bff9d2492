/*
 * Stand-in for the open-source licences screen (com.google.android.gms:play-services-oss-licenses),
 * which is not served here. It lists the licences found in the app's raw resources
 * third_party_license_metadata (one "offset:length name" line per library) and
 * third_party_licenses (the texts), and shows a licence's text when its name is tapped. When the
 * app has no such resources the list is empty. It must be declared in the app's manifest. Only
 * the members that the app calls are here.
 */
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class OssLicensesMenuActivity extends Activity {

    private static String activityTitle;

    private final List<String> names = new ArrayList<>();
    private final List<String> texts = new ArrayList<>();

    /** The title of the screen; the default title is used when none is set. */
    public static void setActivityTitle(String title) {
        activityTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(activityTitle != null ? activityTitle : "Open source licenses");
        loadLicenses();

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                new AlertDialog.Builder(OssLicensesMenuActivity.this)
                        .setTitle(names.get(position))
                        .setMessage(texts.get(position))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
        setContentView(list);
    }

    private void loadLicenses() {
        int metadataId = getResources().getIdentifier("third_party_license_metadata", "raw", getPackageName());
        int licensesId = getResources().getIdentifier("third_party_licenses", "raw", getPackageName());
        if (metadataId == 0 || licensesId == 0) {
            return;
        }
        try {
            byte[] licenses = readRaw(licensesId);
            String metadata = new String(readRaw(metadataId), StandardCharsets.UTF_8);
            for (String line : metadata.split("\n")) {
                int colon = line.indexOf(':');
                int space = line.indexOf(' ', colon + 1);
                if (colon <= 0 || space <= colon) {
                    continue;
                }
                int offset = Integer.parseInt(line.substring(0, colon).trim());
                int length = Integer.parseInt(line.substring(colon + 1, space).trim());
                if (offset < 0 || length < 0 || offset + length > licenses.length) {
                    continue;
                }
                names.add(line.substring(space + 1).trim());
                texts.add(new String(licenses, offset, length, StandardCharsets.UTF_8));
            }
        } catch (IOException | NumberFormatException e) {
            names.clear();
            texts.clear();
        }
    }

    private byte[] readRaw(int id) throws IOException {
        try (InputStream in = getResources().openRawResource(id)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }
}
