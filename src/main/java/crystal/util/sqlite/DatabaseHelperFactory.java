/*
 * Builds the database helper for a model class by its annotation. Table takes priority and hands
 * the table's dataSet class to DataSetHelper. Otherwise Database yields a new DatabaseHelper, and
 * a class with neither throws IllegalArgumentException.
 */
package crystal.util.sqlite;

import android.content.Context;

import crystal.util.sqlite.annotations.Table;
import crystal.webservice.service.DatabaseHelper;
import crystal.webservice.service.annotation.Database;

public class DatabaseHelperFactory {
	
	public static <X>  IDatabaseHelper<X> createInstance(Context context, Class<X> classX){
		
		Table table=classX.getAnnotation(Table.class);
		
		if(table!=null)
		{
			return DataSetHelper.getTableHelper(context, table.dataSet(), classX);
			
		}
		else{
			
			Database database=classX.getAnnotation(Database.class);
			
			if(database!=null){
			
				return new DatabaseHelper<X>(context, classX);
				
			}
			else{
				throw new IllegalArgumentException("The class "+classX.getName()+" does not implement either Table or Database");
			}
		}
		
	}
	
	

}
