/*
 * Maps components between a request's key/value data, the Component business object and an ordered
 * output map, on top of a generic base DAO. createComponent checks the input and fills a new
 * Component for an organization. toMap turns a component back into a map that reuses the input
 * keys name, type and imagedata, and adds the id and organization.
 */
package welroren.secsignersigg;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import welroren.forms.bo.Component;
import welroren.forms.bo.ComponentType;

public class ComponentDao extends BaseDao<Component>
{

    public ComponentDao( final RequestContext serviceContext, final DaoConfig config )
    {
        super( serviceContext, config );
    }

    @Override
    protected Component createBo()
    {
        return new Component();
    }

    /**
     * The name is checked first, before the type is read. The type value must be a Long or the
     * cast throws.
     */
    public static Component createComponent( final HashMap<String, Object> object, final Long orgId ) throws RestException
    {
        Component component = new Component();
        String name = (String) object.get( "name" );
        if( StringUtil.isNullOrEmpty( name ) )
            throw new RestException( "Missing technical name for component" );
        Long componentType = (Long) object.get( "type" );
        String imageData = (String) object.get( "imagedata" );
    
        // Only image components need and keep image data. With the image type, a null or empty
        // imagedata fails. For any other type, null included, imagedata is ignored.
        if( ComponentType.TYPE_IMAGE.equals( componentType ) )
        {
            if( !StringUtil.isNotEmpty( imageData ) )
                throw new RestException( "Missing image data for image component" );
            component.setImageData( imageData.getBytes( StandardCharsets.UTF_8 ) );
        }
    
        component.setOrgId( orgId );
        component.setName( name );
        component.setComponentTypeId( componentType );
    
        return component;
    }

    public static Map<String, Object> toMap( final Component component )
    {
        Map<String, Object> data = new LinkedHashMap<String, Object>();
    
        // The same id is put under both "id" and "componentid".
        data.put( "id", component.getId() );
        data.put( "componentid", component.getId() );
        data.put( "orgid", component.getOrgId() );
        data.put( "name", component.getName() );
        data.put( "type", component.getComponentTypeId() );
    
        // Image data is only output when set, and it is decoded with the platform default charset.
        if( component.getImageData() != null )
            data.put( "imagedata", new String( component.getImageData() ) );
    
        return data;
    }
}
