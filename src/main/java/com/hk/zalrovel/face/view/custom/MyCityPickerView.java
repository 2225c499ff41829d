/*
 * Builds a three-level province, city and county picker from the bundled asset city.json, where
 * each province object holds a "cities" array and each city holds a "counties" array. The
 * constructor parses the file into the field jsonArray, flattens it into three parallel nested
 * lists whose indices follow file order, then hands those lists to the picker. On confirmation,
 * the selected indices are checked against the lists, the county's areaId is read back from
 * jsonArray, and both callbacks of the registered listener are invoked.
 */
package com.hk.zalrovel.face.view.custom;

import android.content.Context;

import com.airsaid.pickerviewlibrary.OptionsPickerView;
import com.hk.zalrovel.face.util.DensityUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyCityPickerView extends OptionsPickerView<String> {

    /**
     * Used only during construction to open the asset.
     */
    private final Context mContext;
    private ArrayList<String> mListProvince = new ArrayList<>();
    private ArrayList<ArrayList<String>> mListCity = new ArrayList<>();
    private ArrayList<ArrayList<ArrayList<String>>> mListArea = new ArrayList<>();
    /**
     * Kept after parsing because the lists carry names only, and the areaId is looked up here on
     * selection.
     */
    private JSONArray jsonArray;

    public MyCityPickerView(Context context) {
        super(context);
        mContext = context;
        // Order matters: initJsonDatas reads jsonArray, and initCitySelect needs the lists already
        // filled.
        initJsonData();
        initJsonDatas();
        initCitySelect();
    }

    private void initCitySelect() {
        setTitle("");
        // Linked mode: the second and third wheels show the sublists at the index chosen in the
        // wheel before them.
        setPicker(mListProvince, mListCity, mListArea, true);
        setCyclic(false, false, false);
        // Every wheel starts at its first entry.
        setSelectOptions(0, 0, 0);
        setOnOptionsSelectListener(new OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int options2, int options3) {
                try {
                    if (mOnMyCitySelectListener != null) {
                        // Indices outside the lists, for example a city index of 3 when the
                        // province has 2 cities, skip both callbacks.
                        if (mListCity.size() > options1 && mListCity.get(options1).size() > options2) {
                            if (mListArea.size() > options1 && mListArea.get(options1).size() > options2 && mListArea.get(options1).get(options2).size() > options3) {
                                String province= mListProvince.get(options1);
                                String city= mListCity.get(options1).get(options2);
                                String area= mListArea.get(options1).get(options2).get(options3);
                                String areaId = "";

                                // The lists are built from jsonArray in file order, so the county is
                                // matched by the selected indices, not by its name, which may repeat.
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONArray city_array = jsonArray.getJSONObject(i).getJSONArray("cities");
                                    for (int j = 0; j < city_array.length(); j++) {
                                        JSONArray area_array = city_array.getJSONObject(j).getJSONArray("counties");
                                        for (int l = 0; l < area_array.length(); l++) {
                                            if(i == options1 && j == options2 && l == options3){
                                                // A county without "areaId" yields an empty string
                                                // from optString.
                                                areaId = area_array.getJSONObject(l).optString("areaId");
                                            }
                                        }
                                    }
                                }

                                // The joined form has no separator, so "A", "B" and "C" give
                                // "ABC".
                                mOnMyCitySelectListener.onCitySelect(province.concat(city).concat(area));
                                // Runs right after the joined-name callback, for the same
                                // selection.
                                mOnMyCitySelectListener.onCitySelect(province,city,area,areaId);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * 解析本地json
     */
    private void initJsonData() {
        try {
            // If the asset can't be opened or parsed, the exception is printed and jsonArray stays
            // null.
            String json = DensityUtils.toString(mContext.getAssets().open("city.json"));
            jsonArray = new JSONArray(json);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 解析三级json
     */
    private void initJsonDatas() {
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonBean = jsonArray.getJSONObject(i);
                String jsonProvinceName = jsonBean.optString("areaName");
                ArrayList<String> cityList = new ArrayList<>();
                ArrayList<ArrayList<String>> province_AreaList = new ArrayList<>();
                // This local shadows the field, so inside this loop jsonArray means the current
                // province's "cities".
                JSONArray jsonArray = jsonBean.getJSONArray("cities");
                //遍历该城下面的所有城市
                for (int j = 0; j < jsonArray.length(); j++) {
                    JSONObject cityBean = jsonArray.getJSONObject(j);

                    // Unlike the optString calls, getString throws when "areaName" is missing; the
                    // catch below then ends parsing, and only the provinces completed before it
                    // are kept.
                    cityList.add(cityBean.getString("areaName"));
                    //遍历该城市下面的所有市区
                    ArrayList<String> city_AreaList = new ArrayList<>();
                    JSONArray jsonCounties = cityBean.getJSONArray("counties");
                    for (int k = 0; k < jsonCounties.length(); k++) {
                        JSONObject countiesBean = jsonCounties.getJSONObject(k);
                        city_AreaList.add(countiesBean.optString("areaName"));
                    }
                    province_AreaList.add(city_AreaList);
                }
                // The three adds run together after the city loop, so index i refers to the same
                // province in every list.
                mListProvince.add(jsonProvinceName);
                mListCity.add(cityList);
                mListArea.add(province_AreaList);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 地址选择类
     */
    public OnMyCitySelectListener mOnMyCitySelectListener;

    /**
     * Both methods are called for each confirmed selection.
     */
    public interface OnMyCitySelectListener {
        void onCitySelect(String city);
        void onCitySelect(String province,String city,String area,String areaId);
    }

    public void setOnCitySelectListener(OnMyCitySelectListener listener) {
        mOnMyCitySelectListener = listener;
    }

}
