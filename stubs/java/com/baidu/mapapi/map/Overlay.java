// Stand-in for the map SDK's Overlay: something a MapView holds over the map.
package com.baidu.mapapi.map;

public class Overlay {
}
