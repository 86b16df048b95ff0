/*
 * Edits the tank type and dimensions stored for one device. onCreate opens a SQLController, wires
 * the save button and calls SetForm. SetForm fills a spinner from the tank_type array, switches
 * between the diameter field and the length and width fields by position, and loads the stored
 * row. SaveConfig reads the fields for the selected type, writes them only when all are positive,
 * and closes the screen on a result of 1. SetForm maps a stored Circular Tank to position 0, and
 * SaveConfig compares the spinner text with that string, so both rely on the array listing it
 * first.
 */
package com.elvelix.smarthome.waterlevel;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

public class device_config extends Activity {

    /**
     * Static, so it holds the id from the most recent intent.
     */
    private static String DEVICE_ID = "";
    private Spinner spinner;
    public Button SaveBtn;
    SQLController dbcon;
    private EditText SetTankHeight;
    private EditText SetTankDiameter;
    private EditText SetTankLength;
    private EditText SetTankWidth;
    public TextView lblLength;
    public TextView lblWidth;
    public TextView lblDiameter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_config);

        this.lblLength = (TextView) findViewById(R.id.lblLength);
        this.lblWidth = (TextView) findViewById(R.id.lblWidth);
        this.lblDiameter= (TextView) findViewById(R.id.lblDiameter);

        Intent intent                   = getIntent();
        device_config.DEVICE_ID      = intent.getStringExtra("Device_Id");

        this.dbcon = new SQLController(this);
        // SaveConfig writes through this instance, while SetForm reads through static
        // SQLController methods.
        this.dbcon.open();

        SaveBtn = (Button) findViewById(R.id.SaveConfig);
        SaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Empty or non-numeric input makes parseInt throw. The exception is caught here
                // and reported, and the screen stays open.
                try {
                    SaveConfig();
                } catch (NumberFormatException e) {
                    Toast.makeText(getApplicationContext(), "Not Saved !", Toast.LENGTH_SHORT).show();
                }
            }
        });

        spinner = (Spinner) findViewById(R.id.spinner);

        SetTankHeight = (EditText) findViewById(R.id.txtHeight);
        SetTankDiameter = (EditText) findViewById(R.id.txtDiameter);
        SetTankLength = (EditText) findViewById(R.id.txtLength);
        SetTankWidth = (EditText) findViewById(R.id.txtWidth);

        //Set Selected values from database to form
        SetForm();
    }

    protected void  SetForm(){


        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.tank_type, android.R.layout.simple_spinner_item);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);




        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Position 0 is the circular layout, which shows only the diameter. Position 1 is
                // rectangular and shows length and width. The height field stays visible in both.
                switch (position) {
                    case 0:
                        lblDiameter.setVisibility(View.VISIBLE);
                        SetTankDiameter.setVisibility(View.VISIBLE);

                        SetTankLength.setVisibility(View.GONE);
                        SetTankWidth.setVisibility(View.GONE);
                        lblLength.setVisibility(View.GONE);
                        lblWidth.setVisibility(View.GONE);

                        break;
                    case 1:
                        SetTankDiameter.setVisibility(View.GONE);
                        lblDiameter.setVisibility(View.GONE);

                        SetTankLength.setVisibility(View.VISIBLE);
                        SetTankWidth.setVisibility(View.VISIBLE);
                        lblLength.setVisibility(View.VISIBLE);
                        lblWidth.setVisibility(View.VISIBLE);

                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing.
            }
        });

        // Stored values may be null, which leaves the matching field empty.
        Cursor res = SQLController.GetDeviceByID( Integer.parseInt(DEVICE_ID) );

        String height   = res.getString(res.getColumnIndex("waterdeep"));
        String width    = res.getString(res.getColumnIndex("tankwidth"));
        String length   = res.getString(res.getColumnIndex("tanklength"));
        String diameter = res.getString(res.getColumnIndex("tankdiameter"));

        SetTankHeight.setText(height);
        SetTankDiameter.setText(diameter);
        SetTankWidth.setText(width);
        SetTankLength.setText(length);

        String TankType = res.getString(res.getColumnIndex("tanktype"));
        res.close();

        // A missing type selects position 0, and any value other than Circular Tank selects
        // position 1.
        if ( TankType != null) {

            if (TankType.equals("Circular Tank")) {

                // Changing the selection fires the listener registered above, so the visible
                // fields follow the stored type.
                spinner.setSelection(0);

            } else {

                spinner.setSelection(1);

            }
        }else {

            spinner.setSelection(0);

        }
    }

    private void SaveConfig(){

        // The spinner's text itself is saved as the tank type.
        String Type = spinner.getSelectedItem().toString();

        if ( Type.equals("Circular Tank")){

            int th = Integer.parseInt(SetTankHeight.getText().toString());
            int td = Integer.parseInt(SetTankDiameter.getText().toString());

            // Zero or negative sizes are not saved, and the screen stays open without a message.
            if (th>0 && td>0 ){
               // Only the dimensions for the selected shape are written. Values in the hidden
               // fields are ignored.
               int suc = dbcon.SaveCircular_Config(DEVICE_ID,th,td,Type);

                // Any result other than 1 leaves the screen open without a message.
                if (suc==1){
                    Toast.makeText(getApplicationContext(), "Saved !", Toast.LENGTH_SHORT).show();
                    finish();

                }
            }
        }else
        {
            int th = Integer.parseInt(SetTankHeight.getText().toString());
            int tl = Integer.parseInt(SetTankLength.getText().toString());
            int tw = Integer.parseInt(SetTankWidth.getText().toString());

            if (th>0 && tl>0 && tw>0) {

                int suc = dbcon.SaveRectangular_Config(DEVICE_ID, th, tl, tw, Type);

                if (suc==1){
                    Toast.makeText(getApplicationContext(), "Saved !", Toast.LENGTH_SHORT).show();
                    finish();
                }
            }
        }
    }
}
