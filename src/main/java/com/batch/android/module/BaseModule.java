package com.batch.android.module;

import com.batch.android.runtime.CoreContext;

/**
 * Abstract base class for modules
 * 
 */
public abstract class BaseModule
{
    /**
     * Context for calling the module's function
     */
    protected CoreContext context;
    
    /**
     * Set the module context
     * 
     * @param context
     */
    public void setContext(CoreContext context)
    {
        // Must be set before any lifecycle method, since subclasses reach the core through this
        // field.
        this.context = context;
    }

    //----------------------------------------------------------------
    
    /**
     * Called when the module can consider itself as ready to be used
     */
    public void start()
    {
        
    }
    
    /**
     * Called when the application has resumed
     */
    public void resume()
    {
        
    }
    
    /**
     * Called when the application has stopped
     */
    public void stop()
    {
        
    }
    
    /**
     * Called when the internal cache of the module has to be cleared
     */
    public void clear()
    {
        
    }
    
    /**
     * Called when the module has to be destroyed
     */
    public void close()
    {
        
    }
    
    //----------------------------------------------------------------
    
    /** 
     * Gets the name of the module
     */
    public abstract String getName();

    /**
     * Gets the state of the module.
     * 
     * @return 1 when enabled, 0 when disabled.
     */
    public abstract int getState();
}
