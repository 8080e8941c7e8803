window.nativeEvent = function (event, data) { console.log(event, data); };
