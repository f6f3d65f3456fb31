console.log("snapshot 2");
