/*
 * Keeps one master entry and derives every other entry's keys from it through translators held in
 * each entry's context. A new element can be given in any entry's terms. It is converted to a
 * master key with that entry's to-master translator, expanded into a multi-value holding each
 * entry's from-master key, then stored and logged. An entry added later is back-filled from the
 * master's elements, and the master entry cannot be removed.
 */
package com.daldavia.general.map.multimap.dynamic.deductible;

import com.daldavia.general.DateFunctions;
import com.daldavia.general.map.MapFunctions;
import com.daldavia.general.map.multimap.dynamic.DynamicMultiMapGen;
import com.daldavia.general.map.multimap.dynamic.DynamicMultiMapMapEntry;

import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DeductibleDynamicMultiMapGen<EV, VV extends DeductibleDynamicMultiMapElementBase<EV>,
                                        CC extends DeductibleDynamicMultiMapMapEntryContext<EV>,
                                        EE extends DynamicMultiMapMapEntry<EV, VV, CC>>
                    extends DynamicMultiMapGen<EV, VV, CC, EE>
{
    private static final Logger LOGGER = LoggerFactory.getLogger(DeductibleDynamicMultiMapGen.class);

    /**
     * Held in an AtomicReference so that reads and writes of the master name are atomic. It may be
     * null, and then there is no master map.
     */
    protected AtomicReference<String> _masterNameRef;

    public DeductibleDynamicMultiMapGen(Class<EV> keyClass, String masterName)
    {
        this(keyClass, masterName, false);
    }

    protected DeductibleDynamicMultiMapGen(Class<EV> keyClass, String masterName, boolean init)
    {
        super(keyClass);
        _masterNameRef = new AtomicReference<>(masterName);

        if (init)
        {
            init();
        }
    }

    public String getMasterName() {
        return _masterNameRef.get();
    }

    public void setMasterName(String masterName) {
        this._masterNameRef.set(masterName);
    }

    protected EE getMasterMap()
    {
        EE result = null;
        String masterName = getMasterName();

        // A null master name and a name with no entry both give null.
        if ( masterName != null )
            result = getMapByName().get(masterName);

        return result;
    }

    /**
     * Each master element is translated and keyed for the new name. Without a master, the new map
     * stays empty.
     */
    public void addMapByName(String name, CC elementContext )
    {
        // Throws IllegalArgumentException if the name is already taken, before any element is
        // touched.
        EE dmme = addMultiMapMapEntry( getMapByName(), name, elementContext );

        EE master = getMasterMap();

        if (master != null)
        {
            Map<EV, VV> map = master.getMap();
            MapFunctions.instance().browseMap(map, (k, v) -> addElementToNewMapName(dmme, k, v) );
        }
    }

    @Override
    protected abstract <K> EE createEmptyMultiMapMapEntry( Class<K> keyClass, Function<VV, K> keyGetter );

    @Override
    protected EE addMultiMapMapEntry(Map<String, EE> map, String name, CC elementContext)
    {
        EE result;

        if (mapByName.get(name) != null)
            throw new IllegalArgumentException("Cannot add " + name + " MultiMapMapElement. Already existed.");

        result = createEmptyMultiMapMapEntry(name);
        result.setElementContext(elementContext);

        addMultiMapMapEntry(map, name, result);

        return result;
    }

    /**
     * Hook that gives the key of a master element in the new entry. It is used when an added entry
     * is back-filled.
     */
    protected abstract EV initialTranslationFromMasterKey( EE dmme, EV masterElement, VV multiElementValue );

    protected EV addElementToNewMapName(EE dmme, EV masterElement, VV multiElementValue)
    {
        String name = dmme.getName();

        EV result = initialTranslationFromMasterKey( dmme, masterElement, multiElementValue );

        // Any key the element already held under this name is kept, so the entry's map can be
        // rekeyed from it.
        EV previous = multiElementValue.get(name);

        multiElementValue.put(name, result);

        // Both lookups serve only the warnings below and do not change what is stored.
        VV masterMultiElem = get(getMasterName(), masterElement);
        VV existingMultiElem = get(name, result);

        if ( masterMultiElem != multiElementValue )
            LOGGER.warn("the multielem was not the master one");

        if ((existingMultiElem != null) && (existingMultiElem != multiElementValue) )
        {
            LOGGER.warn("The new element already existed at map('{}'), masterElem: {}, existing elem: {}, for point: {}",
                    name, multiElementValue, existingMultiElem, result);
        }

        // With an earlier key p, the element stored under p moves to result. Otherwise it is
        // stored directly, so master m1 translated to t1 gives t1 mapped to the element.
        if (previous != null)
            dmme.getMap().put(result, dmme.getMap().remove(previous));
        else
            dmme.getMap().put(result, multiElementValue);

        return result;
    }

    @Override
    protected Map<String, EE> fillMultiMapMapEntryMap()
    {
        return createMap();
    }

    protected boolean isMaster(String name)
    {
        // Objects.equals makes a null master name match a null name.
        return Objects.equals(getMasterName(), name);
    }

    protected UnaryOperator<EV> getToMasterMapper(EE dmme)
    {
        // The entry's context must be set, as addMultiMapMapEntry does. A null context fails here,
        // and a null translator fails when it is applied.
        return dmme.getElementContext().getToMasterTranslator();
    }

    protected UnaryOperator<EV> getFromMasterMapper(EE dmme)
    {
        return dmme.getElementContext().getFromMasterTranslator();
    }

    public VV addNewElement(String name, EV elementValue)
    {
        EE dmme = getMultiMapEntry(name);
        EV masterElement;

        // A value given in master terms is used as is. Any other value is converted, so value x in
        // entry "local" becomes the master key toMaster(x).
        if (isMaster(name))
        {
            masterElement = elementValue;
        }
        else
        {
            masterElement = getToMasterMapper(dmme).apply(elementValue);
        }

        // Adding always goes through the master key, so the new element gets a component for every
        // entry.
        return addNewMasterElement(masterElement);
    }

    protected abstract VV createEmptyMultiValue();

    protected VV createMultiValue(EV masterElement)
    {
        VV result = createEmptyMultiValue();
        // Every entry, the master included, receives fromMaster(masterElement), so the master's
        // context needs a from-master translator too.
        MapFunctions.instance().browseMap(getMapByName(), (key, dmme) ->
                populateMultiValue(key, dmme, masterElement, result));

        return result;
    }

    @Override
    protected boolean canRemoveEntryNameMap(String name)
    {
        // The master entry cannot be removed, since every other key is derived from it.
        return !isMaster(name);
    }

    protected void populateMultiValue(String name, EE dmme, EV masterElement, VV result)
    {
        result.put(name, getFromMasterMapper(dmme).apply(masterElement));
    }

    protected String nowString()
    {
        return DateFunctions.instance().formatDateTime(new Date());
    }

    protected VV addNewMasterElement(EV masterElement)
    {
        VV result = createMultiValue(masterElement);

        put(result);

        logInsertion(masterElement, result);

        return result;
    }

    protected abstract void logInsertion(EV masterElement, VV result);

    @Override
    public boolean renameMapEntryName(String oldName, String newName)
    {
        // The master name still equals oldName at this point, so isMaster(oldName) detects a
        // rename of the master and the master name moves with it.
        boolean result = super.renameMapEntryName(oldName, newName);

        if ( result && isMaster(oldName) )
        {
            setMasterName(newName);
        }

        return result;
    }
}
