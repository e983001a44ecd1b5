package rm.aa.adremover;

import OooOO0.OooO00o_2;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import net.obnolin.hydro.MainApp;

import org.json.JSONArray;

public class RMApplication extends MainApp {
    @Override
    public final void onCreate() {
        super.onCreate();
        OooO00o_2 instance = OooO00o_2.OooO00o();
        instance.getClass();
        try {
            InputStream open = getAssets().open(OooO00o.OooO00o_2.OooO0OO("", ""));
            InputStreamReader reader;
            StringBuffer stringBuffer = new StringBuffer();
            if (open != null) {
                reader = new InputStreamReader(open);
                BufferedReader bufferedReader = new BufferedReader(reader);
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine != null) {
                        stringBuffer.append(readLine);
                    } else {
                        open.close();
                        break;
                    }
                }
            }
            if (!TextUtils.isEmpty(stringBuffer.toString())) {
                // The asset is encoded; decode it into a JSON array of strings
                stringBuffer.replace(0, stringBuffer.length(), OooO00o.OooO00o_2.OooO0OO(stringBuffer.toString(), OooO00o.OooO00o_2.OooO0OO("", "")));
                JSONArray jSONArray = new JSONArray(stringBuffer.toString());
                for (int i = 0; i < jSONArray.length(); i++) {
                    instance.OooO00o.add(jSONArray.getString(i));
                }
            }
        } catch (Exception e) {
            Log.w(OooO00o.OooO00o_2.OooO0OO("", ""), OooO00o.OooO00o_2.OooO0OO("", "") + e);
            e.printStackTrace();
        }
        registerActivityLifecycleCallbacks(new OooO.OooO00o_2());
    }
}
