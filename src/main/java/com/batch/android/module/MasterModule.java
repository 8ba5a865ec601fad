/*
 * Fans each lifecycle call out to the registered modules: setContext, start, resume, stop, clear
 * and close each loop over the list in registration order. Modules must be registered before
 * setContext, because the context is passed only to modules already in the list and is not kept
 * here.
 */
package com.batch.android.module;

import com.batch.android.runtime.CoreContext;

import java.util.ArrayList;
import java.util.List;

public class MasterModule extends BaseModule
{
    /**
     * List of all the registered modules
     */
    private List<BaseModule> modules;
    
    //----------------------------------------------------------------
    
    /**
     * Registers a module in this master module
     * 
     * @param module
     */
    public void registerModule(BaseModule module)
    {
        // Null is rejected up front, so the loops below never call a method on null. The same
        // module can be added twice and then receives every call twice.
        if (module == null) { throw new NullPointerException("module==null"); }
        modules.add(module);
    }
    
    //----------------------------------------------------------------
    
    @Override
    public String getName()
    {
        return "master";
    }

    @Override
    public int getState()
    {
        // Always reports enabled, whatever the registered modules report.
        return 1;
    }
    
    //----------------------------------------------------------------
    
    @Override
    public void setContext(CoreContext context)
    {
        // This override does not call super, so the master's own context field stays unset.
        for (BaseModule module : modules)
        {
            module.setContext(context);
        }
    }

    //----------------------------------------------------------------

    @Override
    public void start()
    {
        for (BaseModule module : modules)
        {
            module.start();
        }
    }

    @Override
    public void resume()
    {
        for (BaseModule module : modules)
        {
            module.resume();
        }
    }

    @Override
    public void stop()
    {
        for (BaseModule module : modules)
        {
            module.stop();
        }
    }

    @Override
    public void clear()
    {
        for (BaseModule module : modules)
        {
            module.clear();
        }
    }
    
    @Override
    public void close()
    {
        for (BaseModule module : modules)
        {
            module.close();
        }
    }
    
    //----------------------------------------------------------------
    
    //region Singleton constructor and getInstance()
    
    /**
     * Singleton instance
     */
    private static MasterModule instance = new MasterModule();

    /**
     * Gets the singleton instance of the master module
     */
    public static MasterModule getInstance()
    {
        return instance;
    }
    
    /**
     * Constructor
     */
    public MasterModule()
    {
        // Starts with room for 2 modules, and the list grows as more register.
        modules = new ArrayList<BaseModule>(2);
    }
    
    //endregion
}
