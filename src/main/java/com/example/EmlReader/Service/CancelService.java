/*
 * Holds one cancel flag and progress values shared by the services that inject this singleton
 * bean: a success count, a failure count, the current folder and an output path. resetProgress
 * puts every field back to its starting value.
 */
package com.example.EmlReader.Service;

import org.springframework.stereotype.Service;

@Service
public class CancelService {

	/**
	 * Read by the attachment loops before each file, message and attachment; once true it stays
	 * set until cancelBackup(false) or resetProgress.
	 */
	boolean canceled=false;
	 int successCount = 0;
	 int failedCount = 0;
	 String currentFolder = "";
     String outputPath = "";
	
	 public void resetProgress() {
	        this.canceled = false;
	        this.successCount = 0;
	        this.failedCount = 0;
	        this.currentFolder = "";
	        this.outputPath = "";
	    }
	    public void incrementSuccess() { this.successCount++; }
	    public void incrementFailed() { this.failedCount++; }
	    public void setCurrentFolder(String folder) { this.currentFolder = folder; }
	    public String getCurrentFolder() { return currentFolder; }
	    public void setOutputPath(String path) { this.outputPath = path; }
	    public String getOutputPath() { return outputPath; }
	    
	    
	    public int getSuccessCount() { return successCount; }
	    public int getFailedCount() { return failedCount; }

	   public void cancelBackup(boolean value) {
		   canceled=value;
	   }
	   public boolean isCancelBackup() {
		   return canceled;
	   }
	
}
