/*
 * Supplies 256×256 map tiles by trying three sources in order. It first checks for a tile packed
 * into a big tile file, then a single cached PNG under directory/zoom/x/y.png. Failing both, it
 * downloads the tile through a UrlTileProvider and saves it to the single-file cache. Every image
 * found passes through invertIfNeeded. getTile returns null only when all three sources yield
 * nothing.
 */
package com.valvirex.iidcontrolbase.gui.map.datastructures;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.valvirex.iidcontrolbase.framework.GlobalFunctions;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.google.android.gms.maps.model.UrlTileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;

public class CustomMapTileProvider implements TileProvider {
    private static final int TILE_WIDTH = 256;
    private static final int TILE_HEIGHT = 256;
    private static final int BUFFER_SIZE = 16 * 1024;

    UrlTileProvider tileProvider;
    File directory;


    public CustomMapTileProvider(File dir){
        directory = dir;
        // The URL template fills in zoom, x and y in that order.
        tileProvider = new UrlTileProvider(TILE_WIDTH, TILE_HEIGHT) {
            @Override
            public URL getTileUrl(int x, int y, int zoom) {

                String s = String.format("http://tiles.example:8080/map/%d/%d/%d.png", zoom, x, y);

                try {
                    return new URL(s);
                } catch (MalformedURLException e) {
                    // The template is fixed, so a malformed URL is treated as a programming error
                    // rather than a missing tile.
                    throw new AssertionError(e);
                }
            }
        };
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        byte[] image = readTileImage(x, y, zoom);
        return image == null ? null : new Tile(TILE_WIDTH, TILE_HEIGHT, image);
    }

    private byte[] readTileImage(int x, int y, int zoom) {
        byte[] buffer;
        //check if the file has already been cached
        buffer = getBigTileBytes(x,y,zoom);
        // An empty array means no packed tile: the zoom is out of range, the file is missing or
        // the read failed. In each case the next source is tried.
        if(buffer != null && buffer.length != 0){
            return this.invertIfNeeded(buffer);
        }
        buffer = GlobalFunctions.openFileAsBytes(getTileFilename(x,y,zoom));
        if(buffer != null && buffer.length != 0){
            return this.invertIfNeeded(buffer);
        }

        Tile tile = tileProvider.getTile(x, y, zoom);
        if(tile == null || tile.data == null){
            return null;
        }
        buffer = tile.data;
        // Only downloaded tiles are written, and they are written before inversion. The cache
        // therefore holds the original bytes, and inversion is reapplied on every read.
        GlobalFunctions.saveFileAsBytes(getTileFilename(x, y, zoom), buffer);

        return this.invertIfNeeded(buffer);
    }

    private byte [] invertIfNeeded(byte [] buffer){
        if(!GlobalFunctions.useLightDisplayMode()){
            Bitmap bp =  BitmapFactory.decodeByteArray(buffer,0,buffer.length);

            // The decoded bitmap is copied into a mutable ARGB_8888 bitmap because setPixels needs
            // a mutable one.
            Bitmap bmOut = bp.copy(Bitmap.Config.ARGB_8888, true);

            int [] pixels =new int[bmOut.getWidth() * bmOut.getHeight()];
            bmOut.getPixels(pixels,0,bmOut.getWidth(),0,0,bmOut.getWidth(),bmOut.getHeight());

            for(int i = 0; i < pixels.length;i++){
                // XOR with 0xFFFFFF flips the red, green and blue bits and keeps alpha; for
                // example, 0xFF102030 becomes 0xFFEFDFCF.
                pixels[i]^=0xFFFFFF;
            }
            try {
                bmOut.setPixels(pixels,0,bmOut.getWidth(),0,0,bmOut.getWidth(),bmOut.getHeight());
            }catch (Exception e){
                e.printStackTrace();
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bmOut.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            return bos.toByteArray();
        }
        else{
            return buffer;
        }
    }

    private File getTileFilename(int x, int y, int zoom) {
        return new File(String.format("%s/%d/%d/%d.png", directory.getAbsolutePath(), zoom, x, y));
    }
    private File getBigTileFile(int x, int y){
        // One packed file covers a block of tiles, named by the block's coordinates.
        return new File(String.format("%s/%d_%d.map",directory.getAbsolutePath(),x,y));
    }
    // A big tile file starts with an index of 8-byte entries (offset, length) followed by the tile images
    private byte[] getBigTileBytes(int x, int y, int zoom){
        // These are the running totals of 4^(zoom-9) tiles per level: 0, +1, +4, +16 and so on.
        // Each entry is where that zoom level's index entries begin.
        int [] beginTile = {0,1,5,21,85,341,1365,5461};
        byte [] tileBuffer = new byte[0];
        byte [] startBuffer = new byte[8];

        // Big tile files only hold zoom 9 to 16.
        if(zoom < 9 || zoom - 9 >= beginTile.length){
            return tileBuffer;
        }
        int bigTileWidth = (int) Math.pow(2,zoom-9);
        int bigX = x/bigTileWidth;
        int bigY = y/bigTileWidth;
        // Worked example: zoom 11, x=1027, y=514 gives a block width of 4, bigX=256 and bigY=128.
        // The local position is (3,2), so the index is 5 + 3*4 + 2 = 19; entries run in x-major
        // order.
        int beginTileIndex = beginTile[zoom-9] + (x-bigX*bigTileWidth)*(bigTileWidth) + (y-bigY*bigTileWidth);
        File tileFilname = getBigTileFile(bigX,bigY);
        if(!tileFilname.exists()){
            return tileBuffer;
        }



        FileInputStream fIn = null;
        try {
            fIn = new FileInputStream(tileFilname);

            // Each index entry is 8 bytes, with the tile's offset at byte 0 and its length at byte
            // 4.
            fIn.skip(beginTileIndex*8);
            fIn.read(startBuffer,0,8);

            int begin = (int) GlobalFunctions.unsignedIntFromBuffer(ByteBuffer.wrap(startBuffer), 0);
            int size = (int) GlobalFunctions.unsignedIntFromBuffer(ByteBuffer.wrap(startBuffer), 4);
            tileBuffer = new byte[size];
            // After reading the entry, the stream sits at (index+1)*8, so this skip lands at
            // absolute offset begin. For index 19 that position is 160, and a begin of 5000 skips
            // 4840.
            fIn.skip(begin-(beginTileIndex+1)*8);
            fIn.read(tileBuffer,0,size);
            fIn.close();
            return tileBuffer;
        }catch (Exception e){
            return new byte[0];
        }finally {
            if(fIn != null){
                try {
                    fIn.close();
                }catch (Exception ignored){
                }
            }
        }
    }
}
