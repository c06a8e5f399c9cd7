/*
 * Moves the province, city and district tree through Parcels, one level per class. Each level
 * writes its name string first and its child list second with writeTypedList. Its CREATOR reads
 * them back in that same order and rebuilds the children with the next level's CREATOR. If
 * writeToParcel and createFromParcel disagree on order at any level, every later value is misread.
 */
package com.torvenia.o2player.model.gson;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * One province of the cities.txt asset as Gson reads it, {"province", "city": [{"city",
 * "district": [{"district"}]}]}. Parcelable at each level, so a province or a city can be handed
 * to the next list screen in a Bundle.
 */
public class CityBean implements Parcelable {
    /**
     * Gson fills these fields by their JSON key names; there are no setters, so the CREATOR
     * assigns them directly.
     */
    private String province;
    private List<CityEntity> city;

    public String getProvince() {
        return province;
    }

    public List<CityEntity> getCity() {
        return city;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(province);
        // writeTypedList also records a null list, which createTypedArrayList reads back as null.
        dest.writeTypedList(city);
    }

    /**
     * Android finds this public static CREATOR field by its name when a CityBean is read back from
     * a Bundle.
     */
    public static final Parcelable.Creator<CityBean> CREATOR = new Parcelable.Creator<CityBean>() {
        @Override
        public CityBean createFromParcel(Parcel source) {
            CityBean bean = new CityBean();
            bean.province = source.readString();
            // Must come after readString, the order writeToParcel used; each element is rebuilt by
            // CityEntity.CREATOR.
            bean.city = source.createTypedArrayList(CityEntity.CREATOR);
            return bean;
        }

        @Override
        public CityBean[] newArray(int size) {
            return new CityBean[size];
        }
    };

    /**
     * One city of a province with its districts.
     */
    public static class CityEntity implements Parcelable {
        private String city;
        private List<DistrictEntity> district;

        public String getCity() {
            return city;
        }

        public List<DistrictEntity> getDistrict() {
            return district;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(city);
            dest.writeTypedList(district);
        }

        public static final Parcelable.Creator<CityEntity> CREATOR = new Parcelable.Creator<CityEntity>() {
            @Override
            public CityEntity createFromParcel(Parcel source) {
                CityEntity entity = new CityEntity();
                entity.city = source.readString();
                // Each district is rebuilt through DistrictEntity.CREATOR, mirroring the list
                // written in writeToParcel.
                entity.district = source.createTypedArrayList(DistrictEntity.CREATOR);
                return entity;
            }

            @Override
            public CityEntity[] newArray(int size) {
                return new CityEntity[size];
            }
        };

        /**
         * One district of a city.
         */
        public static class DistrictEntity implements Parcelable {
            private String district;

            public String getDistrict() {
                return district;
            }

            @Override
            public int describeContents() {
                return 0;
            }

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // A single string is the whole Parcel form of a district.
                dest.writeString(district);
            }

            public static final Parcelable.Creator<DistrictEntity> CREATOR = new Parcelable.Creator<DistrictEntity>() {
                @Override
                public DistrictEntity createFromParcel(Parcel source) {
                    DistrictEntity entity = new DistrictEntity();
                    entity.district = source.readString();
                    return entity;
                }

                @Override
                public DistrictEntity[] newArray(int size) {
                    return new DistrictEntity[size];
                }
            };
        }
    }
}
