/*
 * Loads a Sprite's images, either one image or several strips stacked vertically, each optionally
 * built with a separate palette file. For strips, it adds up their heights and then, for each
 * sprite part, finds which strip holds the part's vertical offset. It packs that strip's index and
 * start height into partLocations. Any exception is printed, and framesLoaded stays false.
 */
package com.fs.arpg;

import javax.microedition.lcdui.Image;

public final class SpriteLoader 
{
    short id;
    String fileName;
    public short imageIds[];
    public String paletteFiles[];
    short imageId;
    /**
     * True means load fetches only imageId/paletteFile. Otherwise imageIds and paletteFiles must
     * be parallel arrays of the same length.
     */
    boolean singleImage = true;
    public String paletteFile;

    public final void load(Sprite sprite)
    {
        if(sprite.framesLoaded)
            return;
        try
        {
            if(singleImage)
            {
                sprite.frames = null;
                sprite.image = loadImage(imageId, paletteFile);
                return;
            }
            int frame = 0;
            int bottoms[];
            int frameCount = imageIds.length;
            Image frames[] = new Image[frameCount];
            bottoms = new int[frameCount];
            int totalHeight = 0;
            while(frame < frameCount) 
            {
                frames[frame] = loadImage(imageIds[frame], paletteFiles[frame]);
                totalHeight += frames[frame].getHeight();
                // bottoms holds running heights, so strip k covers y from bottoms[k-1] up to, but
                // not including, bottoms[k]. Heights 40, 30 and 50 give bottoms 40, 70 and 120.
                bottoms[frame] = totalHeight;
                frame++;
            }
            int partCount = sprite.frameSet.partSizes.length >> 1;
            int partLocations[] = new int[partCount];
            for(int i = 0; i < partCount; i++)
            {
                // partOffsets holds pairs, and the second value of each pair is the vertical
                // offset being searched for.
                int partY = sprite.frameSet.partOffsets[(i << 1) + 1];
                int low = 0;
                int high = frameCount - 1;
                int found = -1;
                // search for the frame whose vertical range holds the offset
                while(true)
                {
                    // An offset found in no strip falls back to strip 0.
                    if(low > high)
                    {
                        found = 0;
                        break;
                    }
                    if(containsAt(bottoms, low, partY))
                    {
                        found = low;
                        break;
                    }
                    if(containsAt(bottoms, high, partY))
                    {
                        found = high;
                        break;
                    }
                    int mid = low + high >> 1;
                    if(containsAt(bottoms, mid, partY))
                    {
                        found = mid;
                        break;
                    }
                    // Each miss narrows the range on both sides, since low and high themselves
                    // were just checked. With bottoms 40, 70, 120, an offset of 55 is found at mid
                    // 1.
                    if(bottoms[mid] > partY)
                    {
                        high = mid - 1;
                        low++;
                    } else
                    {
                        low = mid + 1;
                        high--;
                    }
                }
                partLocations[i] = found;
                // The low bits hold the strip index and the high 16 bits hold the strip's start
                // height. For 55 above, that gives 1 | 40 << 16. Strip 0 starts at 0, so it needs
                // nothing more.
                if(found > 0)
                    partLocations[i] |= bottoms[found - 1] << 16;
            }

            sprite.frames = frames;
            sprite.partLocations = partLocations;
            sprite.framesLoaded = true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Tests whether value lies in the half-open range of strip i, bounded by the previous running
     * height (0 for the first strip) and this strip's running height.
     */
    private static boolean containsAt(int array[], int i, int value)
    {
        int low = 0;
        if(i > 0)
            low = array[i - 1];
        int high = array[i];
        if(value >= low && value < high)
            return true;
        return false;
    }

    private static Image loadImage(short id, String path)
    {
        Image image;
        ImageCache cache = ImageCache.getInstance();
        if(path != null)
        {
            // With a palette path, the cache's raw bytes for id are passed with the resource at
            // "/"+path to DrawUtil.replacePngData. Otherwise the cached image is used unchanged.
            image = DrawUtil.replacePngData(cache.loadBytes(id), DrawUtil.loadResource(new StringBuffer("/").append(path).toString()));
        } else
        {
            image = cache.loadImage(id);
        }
        return image;
    }
}
