/*
 * Loads an 11x11 byte grid and a tileset image, turns each grid cell into a Marker holding its
 * tile kind and pixel position, and draws the visible tiles either straight onto a caller's
 * Graphics or once into an off-screen image that is then blitted with a scroll offset. The
 * constructor loads the images and the grid, and init sizes everything and calls setView. In
 * buffered mode setView is what triggers the one-time redraw into the off-screen image, and render
 * only copies that image. drawTiles also outlines the edges between tiles of kinds 8 or 9 and
 * tiles of any other kind.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {
        public short viewX;
        public short viewY;
        public byte tileWidth;
        public byte tileHeight;
        /**
         * Start at -1 so the first setView call sees a non-zero state and renders; setView then
         * sets both to zero.
         */
        public byte dirtyX=-1;
        public byte dirtyY=-1;
        public byte columns;
        public byte rows;
        /**
         * One Marker per cell, indexed [row][col], built from mapData in init.
         */
        public Marker[][] tiles;
        public byte[][] mapData;
        public boolean buffered;
        public int backgroundColor;
        public Image bufferImage;
        public Graphics bufferGraphics;
        /**
         * Pixel shift used both when blitting the buffer and when drawing tiles directly; offsetX
         * is viewX reduced modulo tileWidth, and offsetY is viewY unchanged.
         */
        public short offsetX;
        public short offsetY;
        public Image tileset;
        public Image background;
        public boolean visible;
        
        public TileMap(String tilesetPath, String backgroundPath, String mapPath, int tileW, int tileH, int startX, 
                int startY, boolean useBuffer, int color)
        {
            try
            {
                // Any loading exception is swallowed, leaving the image null; drawTiles then skips
                // the tile pass entirely when tileset is null.
                tileset = tilesetPath != null ? ImageLoader.loadImage(tilesetPath) : null;
                background = backgroundPath != null ? ImageLoader.loadImage(backgroundPath) : null;
            }
            catch(Exception e) { }
            // mapData must be set before init, which reads its dimensions and cell values.
            mapData = loadMap(mapPath);
            init(tileW, tileH, startX, startY, useBuffer, color);
        }

        private void init(int tileW, int tileH, int startX, int startY, boolean useBuffer, int color)
        {
            tileWidth = (byte)tileW;
            tileHeight = (byte)tileH;
            // Dimensions come from the loaded grid, so loadMap's 11x11 result gives 11 columns and
            // 11 rows.
            columns = (byte)mapData[0].length;
            rows = (byte)mapData.length;
            buffered = useBuffer;
            backgroundColor = color;
            visible = true;
            // When buffered, the whole map is pre-rendered into an off-screen image
            if(buffered)
            {
                // The buffer covers the whole map, for example 11 columns of 16-pixel tiles give a
                // 176-pixel-wide image.
                bufferImage = Image.createImage(columns * tileWidth, rows * tileHeight);
                bufferGraphics = bufferImage.getGraphics();
            }
            tiles = new Marker[mapData.length][mapData[0].length];
            // Each Marker's position is its cell index times the tile size, so column 3 with
            // 16-pixel tiles sits at x = 48.
            for(byte row = 0; row < mapData.length; row++)
            {
                for(byte col = 0; col < mapData[row].length; col++)
                    tiles[row][col] = new Marker(mapData[row][col], col * tileWidth, row * tileHeight);

            }

            // Runs last because it may draw into bufferGraphics, which needs the tiles, the sizes
            // and the buffer image already in place.
            setView(startX, startY);
        }

        /**
         * Records the view position and, only on the first call after construction, redraws the
         * buffer; later calls update the offsets and return true without redrawing.
         */
        public final boolean setView(int x, int y)
        {
            viewX = (short)x;
            viewY = (short)y;
            // For example, viewX 37 with 16-pixel tiles gives offsetX 5.
            offsetX = (short)(viewX % tileWidth);
            offsetY = viewY;
            if(dirtyX == 0 && dirtyY == 0)
            {
                return true;
            } else
            {
                dirtyX = 0;
                dirtyY = 0;
                if(buffered)
                    drawTiles(bufferGraphics);
                return true;
            }
        }

        /**
         * Draws the map with its origin at (x, y) on g.
         */
        public final void render(Graphics g, int x, int y)
        {
            if(buffered)
            {
                // Limits the copy to one screen-sized area starting at (x, y).
                g.setClip(x, y, GameCanvas.screenWidth, GameCanvas.screenHeight);
                g.drawImage(bufferImage, offsetX + x, offsetY + y, 0);
                return;
            } else
            {
                drawTiles(g);
                return;
            }
        }

        /**
         * In buffered mode this draws into bufferGraphics at tile-grid positions. Otherwise it
         * draws into the caller's Graphics, shifted by the view offsets.
         */
        private void drawTiles(Graphics g)
        {
            g.setColor(backgroundColor);
            // Clears from the origin over the current clip size before the background image and
            // tiles are drawn on top.
            g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
            if(background != null)
                g.drawImage(background, 0, 0, 0);
            if(visible && tileset != null)
            {
                // Loop bounds check both the stored counts and the array lengths.
                for(byte row = 0; row < rows && row < tiles.length; row++)
                {
                    for(byte col = 0; col < columns && col < tiles[row].length; col++)
                    {
                        // Tiles that are not drawn are skipped and show the fill colour or
                        // background.
                        if(tiles[row][col].drawn)
                            if(buffered)
                            {
                                // Clipping to one tile cell makes drawImage show only the wanted
                                // frame of the tileset.
                                g.setClip(tiles[row][col].x, tiles[row][col].y, tileWidth, tileHeight);
                                // The tileset is read as frames laid out left to right and
                                // wrapping by rows: with 16-pixel tiles and a 64-pixel-wide
                                // tileset, kind 6 gives 96 % 64 = 32 and 96 / 64 = 1, so the image
                                // is drawn 32 pixels left and 16 pixels up and frame (32, 16)
                                // lands in the clip. Kinds 10 and above get no tileset image here.
                                if(tiles[row][col].kind < 10)
                                    g.drawImage(tileset, tiles[row][col].x - (tiles[row][col].kind * tileWidth) % tileset.getWidth(), tiles[row][col].y - ((tiles[row][col].kind * tileWidth) / tileset.getWidth()) * tileHeight, 0);
                                // Outline the border between kinds 8/9 and the other tiles
                                if(tiles[row][col].kind == 9 || tiles[row][col].kind == 8)
                                {
                                    // Draws a top edge line only when the tile above is not kind 8
                                    // or 9. The line length is a fixed 16 pixels, and the tile
                                    // clip trims it.
                                    if(row - 1 >= 0 && tiles[row - 1][col].kind != 9 && tiles[row - 1][col].kind != 8)
                                    {
                                        g.setColor(0x9ecdff);
                                        g.drawLine(tiles[row][col].x, tiles[row][col].y, tiles[row][col].x + 16, tiles[row][col].y);
                                    }
                                    if(col - 1 >= 0 && tiles[row][col - 1].kind != 9 && tiles[row][col - 1].kind != 8)
                                    {
                                        g.setColor(0x9ecdff);
                                        g.drawLine(tiles[row][col].x, tiles[row][col].y, tiles[row][col].x, tiles[row][col].y + 16);
                                    }
                                    if(col - 1 >= 0 && row - 1 >= 0 && tiles[row - 1][col - 1].kind != 9 && tiles[row - 1][col - 1].kind != 8)
                                    {
                                        g.setColor(0x9ecdff);
                                        // A zero-size drawRect marks a single pixel at the tile's
                                        // top-left corner, covering a diagonal neighbour of the
                                        // other group.
                                        g.drawRect(tiles[row][col].x, tiles[row][col].y, 0, 0);
                                    }
                                }
                                // Mirror case: a tile that is not kind 8 or 9 gets the same edge
                                // marks where its upper, left or diagonal neighbour is kind 8 or
                                // 9, so the border is drawn wherever the two groups meet.
                                if(tiles[row][col].kind != 9 && tiles[row][col].kind != 8)
                                {
                                    if(row - 1 >= 0 && (tiles[row - 1][col].kind == 9 || tiles[row - 1][col].kind == 8))
                                    {
                                        g.setColor(0x9ecdff);
                                        g.drawLine(tiles[row][col].x, tiles[row][col].y, tiles[row][col].x + 16, tiles[row][col].y);
                                    }
                                    if(col - 1 >= 0 && (tiles[row][col - 1].kind == 9 || tiles[row][col - 1].kind == 8))
                                    {
                                        g.setColor(0x9ecdff);
                                        g.drawLine(tiles[row][col].x, tiles[row][col].y, tiles[row][col].x, tiles[row][col].y + 16);
                                    }
                                    if(col - 1 >= 0 && row - 1 >= 0 && (tiles[row - 1][col - 1].kind == 9 || tiles[row - 1][col - 1].kind == 8))
                                    {
                                        g.setColor(0x9ecdff);
                                        g.drawRect(tiles[row][col].x, tiles[row][col].y, 0, 0);
                                    }
                                }
                            } else
                            {
                                // Direct mode subtracts offsetX but adds offsetY to both the clip
                                // and the image position, matching how render adds the offsets to
                                // the buffer position.
                                g.setClip(tiles[row][col].x - offsetX, tiles[row][col].y + offsetY, tileWidth, tileHeight);
                                g.drawImage(tileset, (tiles[row][col].x - (tiles[row][col].kind * tileWidth) % tileset.getWidth()) - offsetX, (tiles[row][col].y - ((tiles[row][col].kind * tileWidth) / tileset.getWidth()) * tileHeight) + offsetY, 0);
                            }
                    }

                }

            }
        }

        // Reads an 11x11 map resource, storing it column by column
        public final byte[][] loadMapTransposed(String path)
        {        
            byte[][] map = null;
            // Reads into 122 bytes but uses only the first 121, one per cell.
            byte[] buffer = new byte[122];
            InputStream is = null;
            try
            {
                is = getClass().getResourceAsStream(path);
                is.read(buffer);                
                is.close();
                // If reading throws an IOException, the path is printed and null is returned.
                map = new byte[11][11];                
                int row = 0, col = 0;
                for(int j=0; j<(121); j++)
                {                        
                        row = j/11; col = j%11;
                        // Swapping the indices makes map[a][b] equal byte b*11 + a, so the outer
                        // index is the column.
                        map[col][row] = buffer[j];
                }              
            }
            catch (IOException ioe) {System.out.println(path);}
            return map;
        }
        
        // Reads an 11x11 map resource, storing it row by row
        private byte[][] loadMap(String path)
        {        
            byte[][] map = null;
            // Same layout and error handling as loadMapTransposed.
            byte[] buffer = new byte[122];
            InputStream is = null;
            try
            {
                is = getClass().getResourceAsStream(path);
                is.read(buffer);                
                is.close();
                map = new byte[11][11];                
                int row = 0, col = 0;
                for(int j=0; j<(121); j++)
                {                        
                        row = j/11; col = j%11;
                        // Byte j goes to row j / 11 and column j % 11, for example byte 25 lands
                        // at row 2, column 3.
                        map[row][col] = buffer[j];
                }              
            }
            catch (IOException ioe) {System.out.println(path);}
            return map;
        }        
}
