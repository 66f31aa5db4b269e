/*
 * Plain holder for a place's name, its AMap Poi and its poi id, set through setters with no
 * checks.
 */
package io.dcloud.uniplugin.navi;

import com.amap.api.maps.model.Poi;

public class GaoDePoi {

    private String name;
    /**
     * Holds a whole Poi object, not a separate latitude and longitude pair.
     */
    private Poi coordinate;
    private String poiId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Poi getCoordinate() {
        return coordinate;
    }

    public void setCoordinate(Poi coordinate) {
        this.coordinate = coordinate;
    }

    public String getPoiId() {
        return poiId;
    }

    public void setPoiId(String poiId) {
        this.poiId = poiId;
    }

}
