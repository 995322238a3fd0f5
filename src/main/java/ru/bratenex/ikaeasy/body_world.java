package ru.bratenex.ikaeasy;

import android.os.Bundle;

import ru.bratenex.ikaeasy.handlers.World;
import ru.bratenex.ikaeasy.listeners.WorldEvent;
import ru.bratenex.ikaeasy.listeners.WorldListener;
import ru.bratenex.ikaeasy.models.Storage;
import ru.bratenex.ikaeasy.views.World_view;

/*
 * Окно: Мир
 * open:
 * 	- установка заголовков
 * 	- world
 */
public class body_world extends CommonClass {
	private World_view world;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.body_world_view);
        
        initVars("worldmap_iso");

        showMap();
    }

	/**
	 * Reads the last loaded page. data[0] is the "x,y" centre, data[1] the map data and data[2]
	 * the types. The first call shows the map and listens to it; later calls refresh the island list.
	 */
	private void showMap() {
		try {
			setHeaders(App.LastDocument);
			
			String[] data = World.getWorldMap(App.LastDocument);
			
			world = (World_view) findViewById(R.id.world);
			world.setTypes(data[2]);
			world.setData(data[1]);
			// The map view stays when the page reloads, and so does its one listener.
			if (world.getWorldListeners().length == 0) world.addWorldListener(new WorldListener() {
				public void IsWorldListener(WorldEvent myEvent) {
					// Messages are ";"-separated. "island_id;id" opens that island only when id is
					// positive. "needmap;x_min;y_min;x_max;y_max" requests that area, so the order
					// differs from the URL's.
					String[] s = myEvent.getMessages().split(";"); 
					if (s[0].equals("island_id")) {
						int id = Integer.parseInt(s[1]);
						if (id > 0) {
							openURL(App.WORLD_URL + "/index.php?view=island&id="+id);
						}
					}
					else if (s[0].equals("needmap")) {
						// Task 1 marks the area request, so its reply goes to setData instead of
						// reloading the page.
						openURL(App.WORLD_URL + "/index.php?action=WorldMap&function=getJSONArea&x_min="+s[1]+"&x_max="+s[3]+"&y_min="+s[2]+"&y_max="+s[4], "", false, 1, 0, false, false, true);
					}
				}
			});

			String[] s = data[0].split(",");
			world.setCenter(Integer.parseInt(s[0]), Integer.parseInt(s[1]));
			if (!world.getActive())
				world.show();
			else
				world.fillIslandList();

		} catch (Exception e) {
			App.saveReport("body_world", "showMap");
			ExecuteError(e);
		}
	}

	@Override
	protected void AsyncTaskIsFishished(Storage res) {
		try {
			// Any other task returns a full page, which becomes the current document and rebuilds
			// the map.
			if (res.getUrlTask() != 1) {
				App.LastDocument = res.getDocument();
				showMap();
			} else {
				world.setData(res.getContent());
			}
		} catch (Exception e) {
			App.saveReport("body_world", "AsyncTaskIsFishished");
			ExecuteError(e);
		}
	}
}
