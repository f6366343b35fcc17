/*
 * Country entry built from a name and a number, with pinyin and first-letter fields that callers
 * fill through setters. All four fields are also public.
 */
package app.im.module;

/**
 *
 * 国家信息
 */
public class CountryInfo {
    public String countryName;
    public String countryNumber;
    /**
     * Neither pinyin field is derived from countryName here. Both hold whatever the caller sets
     * and are null until then.
     */
    public String countryNamePinYin;
    public String countryNameFirstLetter;

    public CountryInfo(String countryName, String countryNumber) {
        this.countryName = countryName;
        this.countryNumber = countryNumber;
    }

    public String getCountryNamePinYin() {
        return countryNamePinYin;
    }

    public void setCountryNamePinYin(String countryNamePinYin) {
        this.countryNamePinYin = countryNamePinYin;
    }


    public String getCountryNameFirstLetter() {
        return countryNameFirstLetter;
    }

    public void setCountryNameFirstLetter(String countryNameFirstLetter) {
        this.countryNameFirstLetter = countryNameFirstLetter;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCountryNumber() {
        return countryNumber;
    }
}
