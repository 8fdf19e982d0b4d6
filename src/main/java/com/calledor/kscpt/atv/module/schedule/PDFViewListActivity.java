/*
 * Lists the strings passed in the pdflist intent extra, one plain text row each, with no click
 * handling.
 */
package com.calledor.kscpt.atv.module.schedule;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.calledor.kscpt.R;

import java.util.ArrayList;

public class PDFViewListActivity extends Activity {
    ArrayAdapter<String> Adapter;
    ArrayList<String> filelist = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdfviewlist);

        // The extra replaces the initial empty list, and the adapter shows the strings in the
        // order received.
        filelist = getIntent().getStringArrayListExtra("pdflist");
        ListView fileList = (ListView) findViewById(R.id.pdflist);
        //어댑터
        Adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, filelist);
        fileList.setAdapter(Adapter);
    }
}
