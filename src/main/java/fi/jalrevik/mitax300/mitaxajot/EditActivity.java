/*
 * Copies one entry of the shared tariff array into seven text fields, and on OK writes them back
 * into that same object in place, saves the whole array and closes. onCreate must run before onOk,
 * because it sets ndx and the field references. Numbers round-trip through showNumber and
 * readNumber, so -1 becomes an empty field and back.
 */
package fi.jalrevik.mitax300.mitaxajot;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;

/**
 * Edits one tariff, Globals.taksat[ndx], opened by a long press on its button. OK stores the
 * fields, saves them with Globals.save and returns; an empty number field stores -1.
 */
public class EditActivity extends AppCompatActivity {

    int ndx;
    EditText editName, editTaksaNum, editAjo, editLahto, editLahtoYo, editOdotus, editHidas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);

        // With no "ndx" extra the index is 0, the first tariff; a value outside 0..6 throws on the
        // array access.
        ndx = getIntent().getIntExtra("ndx", 0);
        TaksaDesc taksa = Globals.taksat[ndx];

        editName = findViewById(R.id.editName);
        editTaksaNum = findViewById(R.id.editTaksaNum);
        editAjo = findViewById(R.id.editAjo);
        editLahto = findViewById(R.id.editLahto);
        editLahtoYo = findViewById(R.id.editLahtoYo);
        editOdotus = findViewById(R.id.editOdotus);
        editHidas = findViewById(R.id.editHidas);

        editName.setText(taksa.name);
        showNumber(editTaksaNum, taksa.taksaNum);
        showNumber(editAjo, taksa.ajo);
        showNumber(editLahto, taksa.lahto);
        showNumber(editLahtoYo, taksa.lahtoYo);
        showNumber(editOdotus, taksa.odotus);
        showNumber(editHidas, taksa.hidas);
    }

    public void onOk(View view) {
        // The fields are set on the existing object, so anything holding Globals.taksat[ndx] sees
        // the new values at once.
        TaksaDesc taksa = Globals.taksat[ndx];
        taksa.name = editName.getText().toString();
        taksa.taksaNum = readNumber(editTaksaNum);
        taksa.ajo = readNumber(editAjo);
        taksa.lahto = readNumber(editLahto);
        taksa.lahtoYo = readNumber(editLahtoYo);
        taksa.odotus = readNumber(editOdotus);
        taksa.hidas = readNumber(editHidas);
        Globals.save(getApplicationContext());
        finish();
    }

    // A negative value (not set) shows as an empty field.
    void showNumber(EditText e, int value) {
        e.setText(value < 0 ? "" : String.format("%d", value));
    }

    int readNumber(EditText e) {
        String s = e.getText().toString();
        if(s.length() == 0) return -1;
        // Text such as "2.5" makes parseInt throw; "-3" parses to a negative, which showNumber
        // later shows as empty.
        return Integer.parseInt(s);
    }
}
