/*
 * Computes free bytes on the device's data partition as StatFs block size times available blocks,
 * returned as a long and stored in a static field.
 */
package com.solrovio;

import android.os.Environment;
import android.os.StatFs;

public class storage {
	/**
	 * Holds -1 until a lookup succeeds. A null path returns the last stored value.
	 */
	private static  long storageSize = -1;
	public static long storageAvailableMb(){        
		String path = Environment.getDataDirectory().getAbsolutePath();
		long total = 0,blockSize = 0,availableBlocks = 0;
		if (path != null) {
			StatFs sf = new StatFs(path);
			//block的size  
			blockSize = sf.getBlockSize();      
			//总的block数量  
			total = sf.getBlockCount();       
			//可用的block数量  
			availableBlocks = sf.getAvailableBlocks();    
			//联合使用上面的方法计算出可用空间的大小（字节）
			storageSize  = blockSize*availableBlocks ;
			} 
		return storageSize;
	} 
}
