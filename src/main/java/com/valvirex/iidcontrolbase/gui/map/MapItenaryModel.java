/*
 * Holds a trail graph as edge and vertex lists that start empty and can be swapped through
 * setters, next to itinerary-point and removed-edge lists that are fixed once created.
 */
package com.valvirex.iidcontrolbase.gui.map;

import com.valvirex.iidcontrolbase.gui.map.datastructures.GVertexData;
import com.valvirex.iidcontrolbase.gui.map.datastructures.ItenaryPointData;
import com.valvirex.iidcontrolbase.gui.map.datastructures.TrailEdgeData;

import java.util.ArrayList;

public class MapItenaryModel {

    ArrayList<TrailEdgeData> edges;
    ArrayList<GVertexData> vertices;

    private final ArrayList<ItenaryPointData> itenaryPoints;

    private final ArrayList<TrailEdgeData> removedEdges;

    public ArrayList<TrailEdgeData> getEdges() {
        return edges;
    }

    /**
     * Keeps a reference to the caller's list rather than a copy, so later changes to that list
     * show through getEdges.
     */
    public void setEdges(ArrayList<TrailEdgeData> edges) {
        this.edges = edges;
    }

    public ArrayList<GVertexData> getVertices() {
        return vertices;
    }

    public void setVertices(ArrayList<GVertexData> vertices) {
        this.vertices = vertices;
    }

    /**
     * Package-private, so only classes in this package can create the model.
     */
    MapItenaryModel(){
        edges = new ArrayList<TrailEdgeData>();
        vertices = new ArrayList<GVertexData>();

        itenaryPoints = new ArrayList<>();
        removedEdges = new ArrayList<>();

    }
}
