/* Date picker of the HTML module: calendarShow() writes showCalendar(id, positionID, format, time, otherMonths, align).
   Day and month names come from the language file calendar-<LANG>.js. */
var Calendar = { _DN: ["Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"],
	_MN: ["January", "February", "March", "April", "May", "June", "July", "August", "September", "October", "November", "December"],
	_FD: 1, popup: null };

Calendar.pad = function (n) { return (n < 10 ? "0" : "") + n; };

Calendar.format = function (date, format) {
	var v = { Y: date.getFullYear(), y: Calendar.pad(date.getFullYear() % 100), m: Calendar.pad(date.getMonth() + 1),
		d: Calendar.pad(date.getDate()), e: date.getDate(), H: Calendar.pad(date.getHours()), M: Calendar.pad(date.getMinutes()),
		b: Calendar._MN[date.getMonth()].substr(0, 3), B: Calendar._MN[date.getMonth()], "%": "%" };
	return format.replace(/%([YymdeHMbB%])/g, function (s, c) { return v[c]; });
};

Calendar.parse = function (text, format) {
	var date = new Date(), nums = text.match(/\d+/g), fields = format.match(/%[YymdeHM]/g);
	if (!nums || !fields) return date;
	for (var i = 0; i < fields.length && i < nums.length; i++) {
		var n = parseInt(nums[i], 10);
		switch (fields[i].charAt(1)) {
			case "Y": date.setFullYear(n); break;
			case "y": date.setFullYear(n + (n < 50 ? 2000 : 1900)); break;
			case "m": date.setDate(1); date.setMonth(n - 1); break;
			case "d": case "e": date.setDate(n); break;
			case "H": date.setHours(n); break;
			case "M": date.setMinutes(n); break;
		}
	}
	return date;
};

Calendar.close = function () {
	if (Calendar.popup) Calendar.popup.parentNode.removeChild(Calendar.popup);
	Calendar.popup = null;
};

Calendar.draw = function (div, input, format, date, otherMonths) {
	var first = new Date(date.getFullYear(), date.getMonth(), 1), today = new Date();
	var start = new Date(first.getTime());
	start.setDate(1 - (first.getDay() - Calendar._FD + 7) % 7);
	var html = "<table><tr><td class='nav' data-m='-1'>&laquo;</td><td class='title' colspan='5'>"
		+ Calendar._MN[date.getMonth()] + " " + date.getFullYear() + "</td><td class='nav' data-m='1'>&raquo;</td></tr><tr>";
	for (var i = 0; i < 7; i++) html += "<th>" + Calendar._DN[(i + Calendar._FD) % 7].substr(0, 2) + "</th>";
	html += "</tr>";
	for (var w = 0; w < 6; w++) {
		html += "<tr>";
		for (var k = 0; k < 7; k++) {
			var day = new Date(start.getFullYear(), start.getMonth(), start.getDate() + w * 7 + k);
			var other = day.getMonth() != date.getMonth();
			var cls = "day" + (day.getDay() == 0 || day.getDay() == 6 ? " weekend" : "")
				+ (day.toDateString() == today.toDateString() ? " today" : "") + (day.toDateString() == date.toDateString() ? " selected" : "");
			html += (other && !otherMonths) ? "<td></td>"
				: "<td class='" + cls + "' data-d='" + day.getFullYear() + "," + day.getMonth() + "," + day.getDate() + "'>" + day.getDate() + "</td>";
		}
		html += "</tr>";
	}
	div.innerHTML = html + "</table>";
	div.onclick = function (e) {
		var t = (e || window.event).target || window.event.srcElement;
		if (t.getAttribute("data-m")) {
			Calendar.draw(div, input, format, new Date(date.getFullYear(), date.getMonth() + parseInt(t.getAttribute("data-m"), 10), 1,
				date.getHours(), date.getMinutes()), otherMonths);
		} else if (t.getAttribute("data-d")) {
			var p = t.getAttribute("data-d").split(",");
			input.value = Calendar.format(new Date(p[0], p[1], p[2], date.getHours(), date.getMinutes()), format);
			if (input.onchange) input.onchange();
			Calendar.close();
		}
	};
};

/* Opens the calendar for the field id below the element positionID (align: "B..." below, "T..." above). */
function showCalendar(id, positionID, format, time, otherMonths, align) {
	Calendar.close();
	var input = document.getElementById(id), anchor = document.getElementById(positionID) || input;
	var div = document.createElement("div"), x = 0, y = 0;
	for (var el = anchor; el; el = el.offsetParent) { x += el.offsetLeft; y += el.offsetTop; }
	div.className = "calendar";
	div.style.left = x + "px";
	document.body.appendChild(div);
	Calendar.popup = div;
	Calendar.draw(div, input, format, input.value ? Calendar.parse(input.value, format) : new Date(), otherMonths);
	div.style.top = (align && align.charAt(0) == "T" ? y - div.offsetHeight : y + anchor.offsetHeight) + "px";
	return false;
}
