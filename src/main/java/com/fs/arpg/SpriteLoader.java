package com.fs.arpg;

import javax.microedition.lcdui.Image;

public final class SpriteLoader 
{
    short id;
    String fileName;
    public short imageIds[];
    public String imageFiles[];
    short imageId;
    boolean singleFrame = true;
    public String label;

    public final void load(Sprite sprite)
    {
        if(sprite.flipped)
            return;
        try
        {
            if(singleFrame)
            {
                sprite.frames = null;
                sprite.image = loadImage(imageId, label);
                return;
            }
            int frame_count = 0;
            int offset[];
            int frame_count_check = imageIds.length;
            Image frames[] = new Image[frame_count_check];
            offset = new int[frame_count_check];
            int accumulated_height = 0;
            while(frame_count < frame_count_check) 
            {
                frames[frame_count] = loadImage(imageIds[frame_count], imageFiles[frame_count]);
                accumulated_height += frames[frame_count].getHeight();
                offset[frame_count] = accumulated_height;
                frame_count++;
            }
            int palette_count = sprite.frameSet.partSizes.length >> 1;
            int color_keys[] = new int[palette_count];
            for(int i = 0; i < palette_count; i++)
            {
                int p_idx = sprite.frameSet.partOffsets[(i << 1) + 1];
                int idx;
                int frame_idx = 0;
                int f_start = 0;
                int f_end = frame_count_check - 1;
                int found = -1;
                // search for the frame whose vertical range holds the offset
                while(true)
                {
                    if(f_start > f_end)
                    {
                        found = 0;
                        break;
                    }
                    if(containsAt(offset, f_start, p_idx))
                    {
                        found = f_start;
                        break;
                    }
                    if(containsAt(offset, f_end, p_idx))
                    {
                        found = f_end;
                        break;
                    }
                    int mid = f_start + f_end >> 1;
                    if(containsAt(offset, mid, p_idx))
                    {
                        found = mid;
                        break;
                    }
                    if(offset[mid] > p_idx)
                    {
                        f_end = mid - 1;
                        f_start++;
                    } else
                    {
                        f_start = mid + 1;
                        f_end--;
                    }
                }
                frame_idx = idx = found;
                color_keys[i] = idx;
                if(idx > 0)
                    color_keys[i] |= offset[frame_idx - 1] << 16;
            }

            sprite.frames = frames;
            sprite.colorKeys = color_keys;
            sprite.flipped = true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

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
        ImageCache game = ImageCache.getInstance();
        if(path != null)
        {
            image = DrawUtil.replacePngData(game.loadBytes(id), DrawUtil.loadResource(new StringBuffer("/").append(path).toString()));
        } else
        {
            image = game.loadImage(id);
        }
        return image;
    }
}
