/*
 * Reports free bytes on the device's data partition as StatFs block size times available blocks,
 * capped at Integer.MAX_VALUE, and stores the result in a static field.
 */
package com.example.ttstest;

import android.os.Environment;
import android.os.StatFs;

public class TestLog {
		/**
		 * Stays -1 until a lookup succeeds. If the path is null, the previous value is returned.
		 */
		private static  int storageSize = -1;
		public static int storageAvailableMb(){        
			String path = Environment.getDataDirectory().getAbsolutePath();
			long blockSize = 0,availableBlocks = 0;
			if (path != null) {
				StatFs sf = new StatFs(path);
				//block的size  
				blockSize = sf.getBlockSize();      
				//可用的block数量  
				availableBlocks = sf.getAvailableBlocks();    
				//联合使用上面的方法计算出可用空间的大小（字节），超出int范围时取最大值
				storageSize  = (int) Math.min(blockSize*availableBlocks, Integer.MAX_VALUE);
				} 
			return storageSize;
		} 
}
